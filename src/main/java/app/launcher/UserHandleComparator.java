package app.launcher;

import android.os.UserHandle;

import app.media.CloneUtil;

import java.util.Comparator;

// Orders user profiles.
public final class UserHandleComparator implements Comparator<UserHandle> {
    public final int kind;

    public UserHandleComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(UserHandle a, UserHandle b) {
        switch (kind) {
            // Integer.compare avoids the overflow a subtraction of two ids could give.
            case 9:
                // Ascending user id: the same profiles always get the same clone numbers.
                return Integer.compare(CloneUtil.userIdOf(a), CloneUtil.userIdOf(b));
            // Any other kind throws on the first comparison, so a sort with the wrong kind fails
            // at once.
            default:
                throw new IllegalStateException("UserHandleComparator " + kind);
        }
    }
}
