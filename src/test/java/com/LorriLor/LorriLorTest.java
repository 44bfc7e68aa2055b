package com.LorriLor;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.TalmeTix.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorriLorTest {
    private Host opened(String... texts) throws Exception {
        Host host = new Host();
        host.open(host.ppt("deck.ppt", null, texts), "ppt");
        host.await("303");
        return host;
    }

    @Test
    public void opensDeckAndDrawsFirstSlide() throws Exception {
        Host host = opened("Alpha one", "Bravo two", "Charlie three");
        assertEquals(0, host.await("19").getInt("errcode"));
        assertEquals("ppt", host.await("19").getString("realtype"));
        assertEquals(3, ((Bundle) host.last("303")[2]).getInt("totalpage"));
        assertTrue(host.keys().toString(), host.keys().containsAll(java.util.List.of("12", "1")));
        Bitmap shot = host.awaitInk(10, 200);
        Host.png(shot, "open");
        assertEquals(1, host.await("1").getInt("cur_page"));
        assertEquals(3, host.await("1").getInt("page_count"));
    }
}
