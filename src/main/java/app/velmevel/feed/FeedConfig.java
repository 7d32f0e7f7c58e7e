/*
 * Keeps one feed-category store per account, created and loaded from that account's
 * SharedPreferences the first time it is asked for. The categories live in an ordered in-memory
 * list of immutable Category objects, so every change builds a new Category and puts it in the old
 * one's place. Each mutator then calls save, which rewrites the whole list as one JSON string
 * together with the selected id and the id counter. The hidden flag is read in three places: the
 * visible-category list, the fallback of the selected id to 0, and the check that keeps a channel
 * out of "All".
 */
package app.velmevel.feed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The account's feed categories (a title, a custom emoji icon, a set of channel dialog ids, and
 * whether the category is hidden) and the selected one, kept in the account's SharedPreferences.
 * A hidden category has no tab, and its channels are left out of the "All" feed.
 */
public class FeedConfig {

    /**
     * One slot per account index; an account outside 0..MAX_ACCOUNT_COUNT-1 makes getInstance
     * throw ArrayIndexOutOfBoundsException.
     */
    private static final FeedConfig[] Instance = new FeedConfig[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    /**
     * The display order of the categories; save writes them in this order, so a move made with
     * moveCategory is still there after a restart.
     */
    private final ArrayList<Category> categories = new ArrayList<>();
    /**
     * May name a category that has since been deleted or hidden; getSelectedCategoryId filters
     * that out when it is read, and the stored value is left as it is.
     */
    private int selectedCategoryId;
    /**
     * The highest id handed out so far; new ids come from ++lastCategoryId, so the first one is 1
     * and a deleted id is never given out again.
     */
    private int lastCategoryId;

    public static final class Category {
        private final int id;
        private final String title;
        private final long emojiId;
        private final boolean hidden;
        private final Set<Long> channels;

        Category(int id, String title, long emojiId, boolean hidden, Set<Long> channels) {
            this.id = id;
            this.title = title;
            this.emojiId = emojiId;
            this.hidden = hidden;
            // The channels are copied into a LinkedHashSet, which keeps the caller's iteration
            // order, and wrapped read-only, so later changes to the caller's set do not reach the
            // category.
            this.channels = Collections.unmodifiableSet(new LinkedHashSet<>(channels));
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public long getEmojiId() {
            return emojiId;
        }

        public boolean isHidden() {
            return hidden;
        }

        // Channel dialog ids (negative chat ids).
        public Set<Long> getChannels() {
            // Returned without a copy, because the set is already read-only.
            return channels;
        }
    }

    public static FeedConfig getInstance(int account) {
        synchronized (FeedConfig.class) {
            // Locking on the class means two threads asking for the same account at the same
            // moment get one instance, and the preferences are loaded once.
            if (Instance[account] == null) {
                Instance[account] = new FeedConfig(account);
            }
            return Instance[account];
        }
    }

    private FeedConfig(int account) {
        currentAccount = account;
        load();
    }

    private SharedPreferences preferences() {
        // Each account has its own file: "feedconfig0", "feedconfig1" and so on.
        return ApplicationLoader.applicationContext.getSharedPreferences("feedconfig" + currentAccount, Context.MODE_PRIVATE);
    }

    private void load() {
        SharedPreferences preferences = preferences();
        selectedCategoryId = preferences.getInt("selected", 0);
        lastCategoryId = preferences.getInt("last_id", 0);
        try {
            // The "[]" default means an account with nothing saved starts with no categories.
            JSONArray list = new JSONArray(preferences.getString("categories", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                LinkedHashSet<Long> channels = new LinkedHashSet<>();
                // getJSONArray, getInt and getString throw when their key is missing, which ends
                // the loop; categories read before that entry stay loaded and the ones after it
                // are not.
                JSONArray ids = c.getJSONArray("channels");
                for (int j = 0; j < ids.length(); j++) {
                    channels.add(ids.getLong(j));
                }
                // optLong and optBoolean give 0 and false when "emoji" or "hidden" is absent.
                categories.add(new Category(c.getInt("id"), c.getString("title"), c.optLong("emoji"), c.optBoolean("hidden"), channels));
            }
        } catch (JSONException e) {
            FileLog.e(e);
        }
    }

    private void save() {
        JSONArray list = new JSONArray();
        try {
            for (Category category : categories) {
                JSONObject c = new JSONObject();
                c.put("id", category.id);
                c.put("title", category.title);
                c.put("emoji", category.emojiId);
                c.put("hidden", category.hidden);
                // new JSONArray(Collection) writes the ids in the set's order, and load reads them
                // back into a LinkedHashSet in that same order.
                c.put("channels", new JSONArray(category.channels));
                list.put(c);
            }
        } catch (JSONException e) {
            FileLog.e(e);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // all three keys go in one edit.
        preferences().edit()
            .putString("categories", list.toString())
            .putInt("selected", selectedCategoryId)
            .putInt("last_id", lastCategoryId)
            .apply();
    }

    // The selected category, or 0 ("All") when it is gone or hidden.
    public int getSelectedCategoryId() {
        // Example: if 3 is selected and category 3 is hidden or deleted, the result is 0. The
        // stored 3 is kept, so unhiding category 3 selects it again.
        Category category = getCategory(selectedCategoryId);
        return category == null || category.hidden ? 0 : selectedCategoryId;
    }

    public void selectCategory(int id) {
        // Any id is stored here; it is checked only when getSelectedCategoryId reads it.
        selectedCategoryId = id;
        save();
    }

    public List<Category> getCategories() {
        // A copy, so callers cannot add to or reorder the internal list; the Category objects
        // themselves cannot be changed.
        return new ArrayList<>(categories);
    }

    public List<Category> getVisibleCategories() {
        ArrayList<Category> visible = new ArrayList<>();
        for (Category category : categories) {
            if (!category.hidden) {
                visible.add(category);
            }
        }
        return visible;
    }

    public Category getCategory(int id) {
        for (Category category : categories) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    // Creates a category (id 0) or replaces the one with the id, keeping its place and visibility.
    public Category saveCategory(int id, String title, long emojiId, Set<Long> channels) {
        // Passing 0 or an id that no category has makes a new category; matching by id keeps the
        // category's index in the list.
        for (int i = 0; i < categories.size(); i++) {
            Category old = categories.get(i);
            if (old.id == id) {
                Category category = new Category(id, title, emojiId, old.hidden, channels);
                categories.set(i, category);
                save();
                return category;
            }
        }
        // A new category is added at the end and is visible. Example: with lastCategoryId 4 it
        // gets id 5, and save stores last_id 5.
        Category category = new Category(++lastCategoryId, title, emojiId, false, channels);
        categories.add(category);
        save();
        return category;
    }

    public void setCategoryHidden(int id, boolean hidden) {
        for (int i = 0; i < categories.size(); i++) {
            Category old = categories.get(i);
            if (old.id == id) {
                // Keeps the title, emoji and channels; for an unknown id nothing changes and
                // nothing is saved.
                categories.set(i, new Category(id, old.title, old.emojiId, hidden, old.channels));
                save();
                return;
            }
        }
    }

    // Puts the category in the place of another; those between move up or down by one.
    public void moveCategory(int id, int toId) {
        Category category = getCategory(id), target = getCategory(toId);
        if (category == null || target == null) {
            return;
        }
        // The target's index is taken before the removal. Example: in [A,B,C,D], moving A to C
        // gives to=2, then [B,C,D], then [B,C,A,D]. Moving D to B gives to=1, then [A,B,C], then
        // [A,D,B,C]. So a downward move ends just after the target and an upward move takes the
        // target's place.
        int to = categories.indexOf(target);
        categories.remove(category);
        categories.add(to, category);
        save();
    }

    public void deleteCategory(int id) {
        // The selected id is left alone; if it pointed at this category, getSelectedCategoryId now
        // gives 0.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).id == id) {
                categories.remove(i);
                save();
                return;
            }
        }
    }

    // Whether the channel belongs to a hidden category, which keeps it out of "All".
    public boolean isHiddenFromAll(long dialogId) {
        // One hidden category that holds the channel is enough, even if a visible category holds
        // it too; dialogId is boxed to Long for contains.
        for (Category category : categories) {
            if (category.hidden && category.channels.contains(dialogId)) {
                return true;
            }
        }
        return false;
    }
}
