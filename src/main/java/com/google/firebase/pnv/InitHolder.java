package com.google.firebase.pnv;

public abstract class InitHolder {
  /**
   * A compile-time constant, so reading it does not run the static initializer.
   */
  public static final int INIT_MARKER = 0;

  static {
    // Touches the class loader when the class is initialized.
    InitHolder.class.getClassLoader();
  }
}
