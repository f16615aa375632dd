/*
 * Checks, through a recording proxy, that one default method of FileSettings hands its work to
 * setSection and that others end in UnsupportedOperationException.
 */
package app.messages.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import app.messages.Recorder;

import org.junit.jupiter.api.Test;

class FileSettingsTest {

    @Test
    void defaultsDelegateOrRefuse() {
        List<String> calls = new ArrayList<>();
        FileSettings settings = Recorder.of(FileSettings.class, calls);
        settings.addSection(null);
        // Index 0 is addSection itself; index 1 is the first call its body made, which is
        // setSection with null as the FileSettings argument.
        assertEquals("setSection(String,FileSettings)=[, null]", calls.get(1));
        assertThrows(UnsupportedOperationException.class, settings::reload);
        assertThrows(UnsupportedOperationException.class, () -> settings.setEnabled(true));
        // Clearing the list makes index 1 again mean the first call from inside the next default
        // method. For disable that is setEnabled(false), recorded before the throw.
        calls.clear();
        assertThrows(UnsupportedOperationException.class, settings::disable);
        assertEquals("setEnabled(boolean)=[false]", calls.get(1));
    }
}
