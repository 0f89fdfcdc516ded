/*
 * Registers seven notification channels from a constant table, once per activity creation, since
 * MainActivity calls ensure on every onCreate. Each row supplies an id, name, description and
 * importance, and the loop turns each row into a system channel.
 */
package games.dripfeed.app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

// Creates the app's notification channels.
public final class NotificationChannels {
    private NotificationChannels() {}

    // id, user-visible name, description, importance.
    private static final Object[][] CHANNELS = {
            {"matches", "Matches and results", "Opponent ready, forfeit clock, disputes, rematches", NotificationManager.IMPORTANCE_HIGH},
            {"tournaments", "Tournaments", "Bracket set, round starting, cancellations", NotificationManager.IMPORTANCE_HIGH},
            {"social", "Social", "Challenges, friends, comments on your clips, people you follow looking for a match", NotificationManager.IMPORTANCE_DEFAULT},
            {"money", "Money", "Payouts, commissions, membership billing", NotificationManager.IMPORTANCE_DEFAULT},
            {"rentals", "Rentals", "Rentals starting, ending and booked", NotificationManager.IMPORTANCE_DEFAULT},
            {"support", "Support", "Replies to your support conversations", NotificationManager.IMPORTANCE_DEFAULT},
            {"account", "Account", "Failed payments, rental due dates and other account notices", NotificationManager.IMPORTANCE_DEFAULT},
    };

    // Pre-O devices need no channels.
    public static void ensure(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With no notification service available, the method returns quietly and no channels are
        // created.
        if (manager == null) return;
        for (Object[] spec : CHANNELS) {
            // The casts rely on the table's column order; a row with a misplaced or wrongly typed
            // value throws ClassCastException, and the importance is unboxed from its Integer.
            NotificationChannel channel = new NotificationChannel((String) spec[0], (String) spec[1], (int) spec[3]);
            channel.setDescription((String) spec[2]);
            // For an id that already exists, Android updates only the name and description and
            // keeps any importance the user changed, so repeat calls leave user choices in place.
            manager.createNotificationChannel(channel);
        }
    }
}
