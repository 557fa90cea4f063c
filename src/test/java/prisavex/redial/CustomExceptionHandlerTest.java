/*
 * Checks that CustomExceptionHandler, once installed over a recording handler, appends a thrown
 * exception's trace to TRACE_FILE and passes that same throwable on exactly once.
 */
package prisavex.redial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomExceptionHandlerTest {

    @Test
    public void anUncaughtExceptionLeavesItsTraceAndReachesTheEarlierHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        // A recording handler is made the default first, so Init sees a default other than itself
        // and chains to it, even if the singleton was installed by an earlier test.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        Context context = RuntimeEnvironment.getApplication();
        CustomExceptionHandler.getInstance().Init(context);
        // The second Init returns early because the handler is already the default; had it chained
        // to itself, the hand-off would recurse instead of reaching the list once.
        CustomExceptionHandler.getInstance().Init(context);

        IllegalStateException crash = new IllegalStateException("widget update failed");
        Thread thread = new Thread(() -> { throw crash; });
        thread.start();
        thread.join();
        Thread.setDefaultUncaughtExceptionHandler(original);

        String trace = new String(Files.readAllBytes(context.getFileStreamPath(CustomExceptionHandler.TRACE_FILE).toPath()));
        assertTrue(trace, trace.contains("java.lang.IllegalStateException: widget update failed"));
        assertTrue(trace, trace.contains("at prisavex.redial.CustomExceptionHandlerTest"));
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
    }
}
