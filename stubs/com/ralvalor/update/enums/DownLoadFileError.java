package com.ralvalor.update.enums;

/**
 * Stand-in for the update SDK com.ralvalor.update, which no registry serves.
 */
public enum DownLoadFileError {
  HTTP_ERROR, IO_ERROR
}
