/*
 * Menu entry holding title and icon resource ids plus an active flag that starts true.
 */
package com.raltatro.gui.components;

public class SlidingMenuItem {

    private int titleId;
    private int iconId;
    private boolean isActive;

    public SlidingMenuItem(int titleId, int iconId) {
        this.titleId = titleId;
        this.iconId = iconId;
        this.isActive = true;
    }

    public int getTitle() {
        return titleId;
    }

    public int getIconId() {
        return iconId;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Two items are equal when both ids match, whatever their active flags. Null, other types and
     * subclasses fall back to Object identity, because the check compares exact classes.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o.getClass() == SlidingMenuItem.class) {
            SlidingMenuItem object = (SlidingMenuItem) o;
            return (this.titleId == object.titleId && this.iconId == object.iconId);
        }
        return super.equals(o);
    }
}
