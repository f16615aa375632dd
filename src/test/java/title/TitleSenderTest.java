/*
 * Checks TitleSender.sendTitle against a player that records each title instead of showing it. The
 * ticks must arrive in fadeIn, stay, fadeOut order, and a null stay or fadeOut must throw before
 * anything is sent.
 */
package title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TitleSenderTest {

    private final List<String> sent = new ArrayList<>();
    private final Player player = new Player("p") {
        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            sent.add(title + "/" + subtitle + "/" + fadeIn + "/" + stay + "/" + fadeOut);
        }
    };

    @Test
    void thePlayerGetsTheTitleAndItsTicks() {
        // TitleSender takes the ticks before the texts, while Player.sendTitle takes the texts
        // first, so the record reads title/subtitle/10/70/20.
        TitleSender.sendTitle(player, 10, 70, 20, "title", "subtitle");
        assertEquals(List.of("title/subtitle/10/70/20"), sent);
    }

    @Test
    void aNullStayOrFadeOutThrowsBeforeSending() {
        // stay and fadeOut accept null here, so the test demands a NullPointerException rather
        // than null being passed on. The empty list below shows nothing reached the player.
        assertThrows(NullPointerException.class, () -> TitleSender.sendTitle(player, 1, null, 3, "t", "s"));
        assertThrows(NullPointerException.class, () -> TitleSender.sendTitle(player, 1, 2, null, "t", "s"));
        assertEquals(List.of(), sent);
    }
}
