/*
 * Keeps an in-memory, app-wide list of received push notifications that carry a positive
 * punctdeatinsid. Callers address entries by list position. addNotif appends each accepted message
 * at the end, so positions follow arrival order. The other methods read, remove, mark read or
 * count entries in that same static list. Every position-based method returns null instead of
 * throwing when the list is empty or the position is out of range.
 */
package ro.renrerex.fmmobile.models.firebase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ro.renrerex.fmmobile.Utils;

public class NotifManager {
    /**
     * Null until the first accepted notification. Shared by all static methods and by any code
     * that reads the field directly.
     */
    public static List<NotifMessage> comenzi;

    public static NotifMessage addNotif(String senderId, String title, String body, String sound, Map<String, String> data) {
        NotifMessage notifMessage = new NotifMessage();
        notifMessage.sender = senderId;
        notifMessage.received = new Date();
        notifMessage.title = title;
        notifMessage.body = body;
        notifMessage.sound = sound;
        notifMessage.data = data;
        // A message is stored only if its data has a punctdeatinsid above zero. With a missing,
        // empty or "0" id, punctDeAtinsId is 0 and the method returns null without storing
        // anything.
        if (data != null && data.size() > 0) {
            String punctId = data.get(NotifMessage.KEY_PUNCTDEATINSID);
            long punctDeAtinsId = !Utils.isNullOrEmpty(punctId) ? Utils.stringToLong(punctId) : 0L;
            if (punctDeAtinsId > 0) {
                if (comenzi == null) {
                    comenzi = new ArrayList<>();
                    // Adding at index size() appends, so a list of 2 puts the new message at
                    // position 2.
                    comenzi.add(comenzi.size(), notifMessage);
                } else {
                    comenzi.add(comenzi.size(), notifMessage);
                }
                return notifMessage;
            }
        }
        return null;
    }

    public static boolean haveComenzi() {
        return comenzi != null && comenzi.size() > 0;
    }

    public static NotifMessage getComanda(int currentPos) {
        // Accepts positions 0 to size-1 only. For a list of 3, position 3 or -1 yields null.
        if (haveComenzi() && currentPos >= 0 && comenzi.size() > currentPos) {
            return comenzi.get(currentPos);
        }
        return null;
    }

    public static NotifMessage removeComanda(int currentPos) {
        NotifMessage notifMessage = null;
        if (haveComenzi() && currentPos >= 0 && comenzi.size() > currentPos) {
            notifMessage = comenzi.get(currentPos);
            // Removal shifts every later entry down one position, so positions held by callers
            // change.
            comenzi.remove(currentPos);
        }
        return notifMessage;
    }

    public static NotifMessage markReadComanda(int currentPos) {
        NotifMessage notifMessage = null;
        if (haveComenzi() && currentPos >= 0 && comenzi.size() > currentPos) {
            notifMessage = comenzi.get(currentPos);
            notifMessage.read = true;
        }
        return notifMessage;
    }

    public static int sizeUnreadComanda() {
        int num = 0;
        if (haveComenzi()) {
            for (NotifMessage comanda : comenzi) {
                // Counts entries whose read flag markReadComanda has not set.
                if (!comanda.read) {
                    num++;
                }
            }
        }
        return num;
    }

    public static NotifMessage findComandaByPunctDeAtinsId(long punctDeAtinsId) {
        if (haveComenzi()) {
            // Returns the earliest stored match.
            for (NotifMessage comanda : comenzi) {
                if (comanda.getPunctDeAtinsId() == punctDeAtinsId) {
                    return comanda;
                }
            }
        }
        return null;
    }

    public static NotifMessage findLastComandaByPunctDeAtinsId(long punctDeAtinsId) {
        NotifMessage result = null;
        if (haveComenzi()) {
            // Keeps overwriting on each match, and addNotif appends, so the result is the most
            // recently added message with that id.
            for (NotifMessage comanda : comenzi) {
                if (comanda.getPunctDeAtinsId() == punctDeAtinsId) {
                    result = comanda;
                }
            }
        }
        return result;
    }
}
