package com.ralvalor.update.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the update SDK com.ralvalor.update, which no registry serves.
 */
public class CheckResult {
  private String result;
  private final List<Update> updates = new ArrayList<>();

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public List<Update> getUpdates() {
    return updates;
  }

  public static class Update {
    private final String version;
    private final String comment;
    private final int updateTag;
    private final List<File> files = new ArrayList<>();

    public Update(String version, String comment, int updateTag) {
      this.version = version;
      this.comment = comment;
      this.updateTag = updateTag;
    }

    public String getVersion() {
      return version;
    }

    public String getComment() {
      return comment;
    }

    public int getUpdateTag() {
      return updateTag;
    }

    public List<File> getFiles() {
      return files;
    }

    public static class File {
      private final String fId;
      private final long fSize;
      private final String url;

      public File(String fId, long fSize, String url) {
        this.fId = fId;
        this.fSize = fSize;
        this.url = url;
      }

      public String getfId() {
        return fId;
      }

      public long getfSize() {
        return fSize;
      }

      public String getUrl() {
        return url;
      }
    }
  }
}
