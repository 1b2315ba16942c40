package com.taldavia.shield.client;

import static org.junit.Assert.*;

import org.junit.Test;

public class AccountJobsTest extends JobTest {

    @Test
    public void registerWithEmailEndsLoggedInOnTheMap() throws Exception {
        String email = newEmail("ann");
        MainActivity activity = registerThroughApp(email, "Ann");
        assertTrue(onMap(activity));
        assertEquals("Ann", Host.backend().getUser(email).get("first_name").getAsString());
    }
}
