package pet.render;

import app.launcher2.ItemInfo;
import app.launcher2.LauncherState;

/**
 * Keeps the desktop's pet slots in step with the pet a saved state names.
 */
public final class PetImages {
    private PetImages() {
    }

    /**
     * Points every pet tool slot at petId. A null id (the save named no pet) leaves the slots as
     * they were saved.
     */
    public static void refreshState(LauncherState st, String petId) {
        // An empty id is treated like null.
        if (petId == null || petId.isEmpty()) return;
        for (int i = 0; i < st.slots.length; i++) {
            ItemInfo item = st.slots[i];
            // Only tools named "pet:…" change; apps, groups and other tools stay. With petId
            // "momo", "pet:xiaoye" becomes "pet:momo".
            if (item != null && item.isTool() && item.toolName.startsWith("pet:")) {
                st.slots[i] = ItemInfo.tool("pet:" + petId);
            }
        }
    }
}
