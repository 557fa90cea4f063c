package prisavex.redial;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * One handler for the whole process. An uncaught exception is appended, with its stack trace, to
 * TRACE_FILE in the app's files directory and then handed on to the handler that was the default
 * before Init, so the app still stops as it did before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	public static final String TRACE_FILE = "stack_trace.txt";

	private static CustomExceptionHandler instance;

	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;

	public static synchronized CustomExceptionHandler getInstance()
	{
		if (instance == null)
			instance = new CustomExceptionHandler();
		return instance;
	}

	/**
	 * Installs this handler unless it is already the default, so calling it again changes nothing.
	 * The application context is kept, so no activity is held.
	 */
	public synchronized void Init(Context context)
	{
		if (context == null || Thread.getDefaultUncaughtExceptionHandler() == this)
			return;
		Context application = context.getApplicationContext();
		this.context = application != null ? application : context;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void uncaughtException(Thread thread, Throwable ex)
	{
		try {
			PrintStream out = new PrintStream(new FileOutputStream(
					context.getFileStreamPath(TRACE_FILE), true));
			out.println(new Date() + " in thread " + thread.getName());
			ex.printStackTrace(out);
			out.close();
		}
		catch (Exception e) {
			// The trace could not be written; the exception is still handed on below.
		}
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
	}
}
