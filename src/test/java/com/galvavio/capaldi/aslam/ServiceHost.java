/*
 * Test helper standing in for Android's service lifecycle. The constructor registers a local
 * receiver that records matching broadcasts in a shared list. start keeps one controller per
 * service class name and passes every intent to that instance's onStartCommand with a rising start
 * id. startPending drains the shadow application's queue of started services, and until and await
 * poll the main looper and those services until a condition holds or 10 seconds pass. destroy
 * should run last so the services get onDestroy.
 */
package com.galvavio.capaldi.aslam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app's services under Robolectric: starts each service that the app
 * starts (one instance a class), and runs the main looper until a local broadcast comes.
 */
final class ServiceHost
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver as broadcasts are delivered; await removes only the entry it returns.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	/**
	 * One counter for all services, so the first start gets id 1 and ids never repeat within a
	 * host.
	 */
	private int startId;

	ServiceHost(String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	// Destroys the services, as Android does once they stop
	void destroy()
	{
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		// Cleared so a later start builds a fresh instance instead of reusing a destroyed one.
		services.clear();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent)
	{
		String name = intent.getComponent().getClassName();
		// Keyed by class name, so a second start of a running service reaches the same instance,
		// as on a device.
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null)
		{
			try
			{
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			services.put(name, controller);
		}
		// The value onStartCommand returns is ignored.
		controller.get().onStartCommand(intent, 0, ++startId);
		return (T) controller.get();
	}

	<T extends Service> T start(Class<T> type, String action)
	{
		return start(new Intent(action, null, app, type));
	}

	// Starts what the app has started since the last call; the count of them
	int startPending()
	{
		int count = 0;
		// Stops at the first null, so three queued intents give a count of 3.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++)
			start(intent);
		return count;
	}

	// Runs the main looper and the started services until done, for up to 10 s
	void until(BooleanSupplier done, String what)
	{
		long end = System.currentTimeMillis() + 10000;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			// Services started by tasks the looper just ran are started before done is checked.
			startPending();
			if (done.getAsBoolean())
				return;
			Thread.yield();
		}
		while (System.currentTimeMillis() < end);
		fail("No " + what + " among " + broadcasts);
	}

	// Takes the first broadcast of the action, waiting for it
	Intent await(String action)
	{
		// A one-slot array lets the lambda hand its match out.
		Intent[] found = new Intent[1];
		until(() -> {
			for (Intent intent : broadcasts)
				if (found[0] == null && action.equals(intent.getAction()))
					found[0] = intent;
			// Only the first match is taken and removed; later matches stay for the next await.
			return found[0] != null && broadcasts.remove(found[0]);
		}, action);
		return found[0];
	}
}
