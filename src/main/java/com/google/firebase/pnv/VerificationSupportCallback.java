/*
 * Completes the task for a verification support request when the service replies through the
 * callback stub with code 3, logging the outcome first.
 */
package com.google.firebase.pnv;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class VerificationSupportCallback extends FpnvCallbacksBase {
  public final TaskCompletionSource taskSource;

  @Override
  public final void onVerificationSupportInfo(Status status,
      VerificationSupportInfo info,
      ApiMetadata apiMetadata) {
    // Success needs both a successful status and a non-null info; the full info goes only to the
    // debug log.
    if (status.isSuccess() && info != null) {
      Logger logger = InternalFpnvClient.logger;
      logger.i("Verification support info received.");
      logger.d("result: " + info);
    } else {
      Logger logger = InternalFpnvClient.logger;
      logger.w("Failed to get verification support info. Status: " + status);
    }

    TaskCompletionSource source = this.taskSource;
    // TaskUtil sets info as the task result on success, or otherwise fails the task with an
    // ApiException built from the status.
    TaskUtil.setResultOrApiException(status, info, source, apiMetadata);
  }

  public VerificationSupportCallback(TaskCompletionSource taskCompletionSource) {
    super(taskCompletionSource);
    this.taskSource = taskCompletionSource;
  }
}
