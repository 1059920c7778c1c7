package com.lanviza.events;

import java.util.HashMap;

/** Which auto-update case applied at session start: type 8 with "case". */
public class AutoUpdateEvent extends Event {

    public AutoUpdateEvent(int autoUpdateCase) {
        super(8, new HashMap<String, Object>(1));
        // values is the map just passed to super, so filling it here fills the event.
        values.put("case", autoUpdateCase);
    }
}
