/*
 * Callback contract through which a dialog reports the position of the item the user tapped.
 */
package com.template.tmac.customApp.interfaces;

public interface OnDialogClickInterface {
    void onDialogItemClick(int position);
}
