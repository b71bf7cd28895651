/*
 * Checks that each FlurryWrapper call reaches the matching static FlurryAgent method, with
 * FlurryAgent statically mocked so its calls can be verified. Every test first builds a fresh
 * UnityPlayerActivity under Robolectric, and its application context is the one the session calls
 * are expected to receive. The session test calls the wrapper, then starts and resumes the
 * activity, and waits for the wrapper's log line before verifying. JSON parameter strings are
 * expected to reach the agent as a map of strings, and anything that is not a JSON object as null.
 */
package com.melbero;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryWrapperTest {
    private MockedStatic<FlurryAgent> agent;
    private ActivityController<UnityPlayerActivity> game;
    private Context application;
    private final FlurryWrapper wrapper = FlurryWrapper.instance();

    @Before
    public void createGame() {
        // CALLS_REAL_METHODS keeps the real agent running, so it can start and report back; the
        // mock only records the calls for verify.
        agent = mockStatic(FlurryAgent.class, CALLS_REAL_METHODS);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        application = game.get().getApplicationContext();
    }

    @After
    public void releaseAgent() {
        // A static mock stays registered on its thread until closed, and Mockito refuses a second
        // mockStatic of the same class, so the next test's setup would fail without this.
        agent.close();
    }

    @Test
    public void startSessionStartsItWhenTheAgentReportsIt() throws Exception {
        wrapper.onStartSession("TEST_API_KEY", true, true);
        game.start().resume();
        awaitSessionStart();

        agent.verify(() -> FlurryAgent.onStartSession(application));
    }

    /** The agent reports the session start from its own threads; this runs the UI thread until it has. */
    static void awaitSessionStart() throws InterruptedException {
        // 60_000_000_000 ns is a 60 second limit on the wait.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (ShadowLog.getLogsForTag("FlurryWrapper").stream().noneMatch(log -> log.msg.equals("FlurryAgent initialized"))) {
            assertTrue("the agent never reported the session start", System.nanoTime() < deadline);
            Thread.sleep(50);
            // Idling the main looper runs whatever the agent's threads have posted to the UI
            // thread, which is where the awaited log line can appear.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted after the log line itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logEventReachesTheAgent() {
        wrapper.logEvent("level_start");

        agent.verify(() -> FlurryAgent.logEvent("level_start"));
    }

    @Test
    public void logEventWithParamsPassesThemAsStrings() {
        wrapper.logEventWithParams("item_bought", "{\"item\":\"sword\",\"level\":3}");

        // The JSON number 3 must arrive as the string "3", since the map holds only strings.
        agent.verify(() -> FlurryAgent.logEvent("item_bought", Map.of("item", "sword", "level", "3")));
    }

    @Test
    public void timedEventsStartAndEndUnderTheSameName() {
        wrapper.logTimedEvent("boss_fight");
        wrapper.logTimedEventWithParams("quest", "{\"stage\":2}");
        wrapper.endTimedEvent("boss_fight");

        agent.verify(() -> FlurryAgent.logEvent("boss_fight", true));
        agent.verify(() -> FlurryAgent.logEvent("quest", Map.of("stage", "2"), true));
        agent.verify(() -> FlurryAgent.endTimedEvent("boss_fight"));
    }

    @Test
    public void endSessionReachesTheAgent() {
        wrapper.onEndSession();

        agent.verify(() -> FlurryAgent.onEndSession(application));
    }

    @Test
    public void paramsThatAreNotAJsonObjectGiveNone() {
        wrapper.logEventWithParams("not_json", "level three");
        wrapper.logEventWithParams("empty", "");
        wrapper.logEventWithParams("missing", null);

        for (String name : new String[] {"not_json", "empty", "missing"}) {
            // eq is needed because Mockito does not allow a raw value next to a matcher such as
            // isNull in the same call.
            agent.verify(() -> FlurryAgent.logEvent(eq(name), isNull()));
        }
    }
}
