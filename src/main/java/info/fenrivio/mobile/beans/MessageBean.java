/*
 * Wraps a message value object for display and sorting. It copies the message fields once at
 * construction and adds a selection flag. Messages are ordered by either their chronological text
 * or their title, depending on a per-bean sort mode.
 */
package info.fenrivio.mobile.beans;

import info.fenrivio.mobile.valueobject.MessageVo;

public class MessageBean implements Comparable<MessageBean> {
    public static final int SORT_BY_DATE = 0;
    public static final int SORT_BY_TITLE = 1;

    private long messageId;
    private String refNum;
    private String title;
    private String location;
    private String chronological;
    /**
     * Starts as SORT_BY_DATE; any value other than SORT_BY_DATE is treated like SORT_BY_TITLE by
     * toString.
     */
    private int sortBy;
    private boolean selected;

    public MessageBean(MessageVo messageVo) {
        this.messageId = messageVo.getMessageId();
        this.refNum = messageVo.getRefNum();
        this.title = messageVo.getTitle();
        this.location = messageVo.getLocation();
        this.chronological = messageVo.getChronological();
        this.sortBy = SORT_BY_DATE;
    }

    @Override
    public String toString() {
        String str;

        // The returned text doubles as the sort key used by compareTo.
        if (this.sortBy == SORT_BY_DATE) {
            str = chronological;
        } else {
            str = title;
        }

        return str;
    }

    @Override
    public int compareTo(MessageBean messageBean) {
        // Compares the toString text of the two beans, and each bean uses its own sortBy. A list
        // therefore sorts consistently only when every bean has the same mode. The comparison is
        // textual, so "10" sorts before "9".
        return this.toString().compareTo(messageBean.toString());
    }

    public long getMessageId() {
        return messageId;
    }

    public String getRefNum() {
        return refNum;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getChronological() {
        return chronological;
    }

    public int getSortBy() {
        return sortBy;
    }

    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
