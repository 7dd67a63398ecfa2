/*
 * Callback the update dialog flow uses to close the activity hosting it.
 */
package com.ralvalor.updatelibrary.data;

public interface DialogCancelInterface {
    public  void onFinshActivity();
}
