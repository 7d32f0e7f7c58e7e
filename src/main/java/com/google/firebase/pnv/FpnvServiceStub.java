/*
 * Serves as the binder stub type for the service interface, built on the callback stub.
 */
package com.google.firebase.pnv;

public abstract class FpnvServiceStub extends FpnvCallbacksStub implements FpnvService {
  public static final int INIT_MARKER;

  static {
    INIT_MARKER = 0;
  }
}
