/*
 * Keeps an ordered list of member ids for singleton subclasses; add skips ids already present and
 * puts new ones at the front unless told otherwise.
 */
package com.lannorio.android.services.stores;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseStore {

    protected List<String> memberIds = new ArrayList<>();

    /**
     * The list is emptied first, so inserting at index 0 keeps the given order, and duplicates in
     * the input are kept.
     */
    public void setMemberIds(List<String> memberIds) {
        clear();
        addAll(memberIds);
    }

    public List<String> getMemberIds() {
        return memberIds;
    }

    public void clear() {
        memberIds.clear();
    }

    private void addAll(List<String> memberIds) {
        this.memberIds.addAll(0, memberIds);
    }

    // Ignores ids already stored; new ids go to the front unless addToEnd is set.
    public void add(boolean addToEnd, String memberId) {
        if (!memberIds.contains(memberId)) {
            if (addToEnd) {
                memberIds.add(memberId);
            } else {
                memberIds.add(0, memberId);
            }
        }
    }

    public void add(String memberId) {
        add(false, memberId);
    }

    public void remove(String remove) {
        memberIds.remove(remove);
    }

}
