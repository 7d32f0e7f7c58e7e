/*
 * Checks that PluginViewProxies.release walks a view tree and drops every listener that implements
 * PyProxy. Other listeners are left alone, and nothing changes while the plugin engine is off.
 */
package app.velmevel.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.chaquo.python.PyProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;

@RunWith(RobolectricTestRunner.class)
public class PluginViewProxiesTest {

    /**
     * Implementing PyProxy is what release looks for; one object serves as click, long-click and
     * touch listener.
     */
    static class ProxyClick implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, PyProxy {
        @Override
        public void onClick(View v) {
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }

        @Override
        public boolean onTouch(View v, android.view.MotionEvent event) {
            return false;
        }
    }

    @Test
    public void releaseClearsPythonListenersThroughTheTreeAndKeepsOthers() {
        // Resets the controller singleton so the engine starts from its fresh state.
        PluginsControllerTestSupport.fresh();
        FrameLayout root = new FrameLayout(ApplicationLoader.applicationContext);
        LinearLayout group = new LinearLayout(ApplicationLoader.applicationContext);
        View leaf = new View(ApplicationLoader.applicationContext);
        View own = new View(ApplicationLoader.applicationContext);
        root.addView(group);
        group.addView(leaf);
        // leaf sits inside group, so clearing it shows the walk goes below direct children; own
        // carries a plain lambda listener.
        root.addView(own);
        ProxyClick proxy = new ProxyClick();
        root.setOnClickListener(proxy);
        leaf.setOnClickListener(proxy);
        leaf.setOnLongClickListener(proxy);
        leaf.setOnTouchListener(proxy);
        own.setOnClickListener(v -> { });

        PluginViewProxies.release(root);

        assertFalse(root.hasOnClickListeners());
        assertFalse(leaf.hasOnClickListeners());
        // performLongClick returns false, which shows the long-click listener, whose handler
        // returned true, is gone.
        assertFalse(leaf.performLongClick());
        assertTrue(own.hasOnClickListeners());

        // With the plugin engine off, nothing is touched.
        PluginsController.getInstance().setEngineEnabled(false);
        leaf.setOnClickListener(proxy);
        PluginViewProxies.release(root);
        assertTrue(leaf.hasOnClickListeners());
    }
}
