/*
 * Holds the current test session list, which starts empty; volatile makes a replaced list visible
 * to other threads.
 */
package com.google.firebase.pnv;

import com.google.android.gms.common.logging.Logger;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TestSessionManager {
  public static final Logger logger = new Logger("fpnvsdk", "TestSessionManager");
  public volatile List testSessions = CollectionsKt.emptyList();
}
