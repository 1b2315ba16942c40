/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * profile of the signed-in person, made from the account's email as no profile service is here.
 */
package com.google.android.gms.plus.model.people;

/**
 * A person known only by the account's email: the display name is the part before the '@', and
 * there is no profile photo or page.
 */
public final class Person {

    private final String mAccountName;

    public Person(String accountName) {
        mAccountName = accountName;
    }

    public String getDisplayName() {
        int at = mAccountName.indexOf('@');
        return at > 0 ? mAccountName.substring(0, at) : mAccountName;
    }

    /** The profile photo; null, as the account carries none. */
    public Image getImage() {
        return null;
    }

    /** The profile page; null, as there is none. */
    public String getUrl() {
        return null;
    }

    /**
     * A profile photo.
     */
    public interface Image {
    }
}
