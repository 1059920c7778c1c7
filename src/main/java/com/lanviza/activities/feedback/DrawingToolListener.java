/*
 * Callbacks passed to the drawing toolbar for pen color, eraser, cancel and confirm.
 */
package com.lanviza.activities.feedback;

public interface DrawingToolListener {
    void onColorSelected(int color);
    void onEraserSelected();
    void onCancel();
    void onConfirm();
}
