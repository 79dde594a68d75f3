package com.torvevio.marwaloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Plays Android's part in the tests: each intent given to startService runs on the one running
 * instance of its service, and the main looper delivers broadcasts while background work ends.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> type) {
		return (T) this.running.computeIfAbsent(type, key -> Robolectric.buildService(type).create()).get();
	}

	/** Starts the service with the given action and extras, as startService would. */
	void start(final String action, final Object... extras) {
		Intent intent = new Intent(action).setClass(this.app, AudioCacheService.class);
		for (int i = 0; i < extras.length; i += 2)
			if (extras[i + 1] instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		this.app.startService(intent);
		this.runStarted();
	}

	void runStarted() {
		for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null;) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				this.service(type);
				this.running.get(type).withIntent(intent).startCommand(0, ++this.startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Stops the running instance of the service, as stopService would. */
	void stop(final Class<? extends Service> type) {
		this.running.remove(type).destroy();
	}

	/** Runs started services and delivers broadcasts until done holds, for ten seconds at most. */
	void await(final BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; ; ) {
			this.runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The broadcasts sent so far, copied: helper threads add to Robolectric's list while a test reads it. */
	List<Intent> broadcasts() {
		return new ArrayList<>(shadowOf(this.app).getBroadcastIntents());
	}

	/** The broadcasts sent so far with the given AudioCache action, such as "DOWNLOADED". */
	List<Intent> sent(final String name) {
		return this.broadcasts().stream()
				.filter(i -> ("com.torvevio.marwaloud.AudioCache.broadcast." + name).equals(i.getAction()))
				.collect(Collectors.toList());
	}
}
