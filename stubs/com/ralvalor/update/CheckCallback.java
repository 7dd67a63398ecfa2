package com.ralvalor.update;

import com.ralvalor.update.bean.CheckResult;

/**
 * Stand-in for the update SDK com.ralvalor.update, which no registry serves.
 */
public interface CheckCallback {
  void onChecking();

  void onCheckResult(CheckResult checkResult);
}
