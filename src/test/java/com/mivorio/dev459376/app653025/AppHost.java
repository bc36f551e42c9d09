/*
 * Stands in for the system's service manager and message pumps in Robolectric tests. instance
 * creates at most one service per class in each sandbox and clears all four maps when the
 * Application changes. startService and bindService record the service and post onStartCommand or
 * onServiceConnected to the main looper, so callers return first, as they do on a device.
 * stopService and unbindService call destroy only once a service is neither started nor bound.
 * settle and run drive the loopers until quiet, so each test calls them after anything that posts
 * work.
 */
package com.mivorio.dev459376.app653025;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the system's part for the app under Robolectric, for README's start and the tests: each
 * started intent is delivered to one real instance of its service, each bind is answered with that
 * instance's onBind, MediaPlayer is told that every medium exists, and the loopers run until quiet.
 * Registered as the ContextImpl shadow in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class AppHost extends ShadowContextImpl {
	/**
	 * 180000 ms is three minutes; TimeFormat.formatTime shows it as "3:00".
	 */
	public static final int MEDIA_DURATION = 180000;
	static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Maps each connection to the one service it bound, so unbindService knows which count to
	 * lower.
	 */
	static final Map<ServiceConnection, Service> connections = new HashMap<>();
	/**
	 * Open bind count per service. stopService and unbindService destroy the service only when
	 * this count is 0.
	 */
	static final Map<Service, Integer> bindings = new HashMap<>();
	static final Set<Service> started = new HashSet<>();
	/**
	 * The sandbox reset in instance leaves this alone, so ids keep rising for as long as the class
	 * stays loaded.
	 */
	static int startId;
	/**
	 * Marks the sandbox the maps belong to. A different Application from RuntimeEnvironment
	 * empties them.
	 */
	static Object application;

	public AppHost() {
		// The device: its shared storage is mounted and every medium that MediaPlayer opens exists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 50));
	}

	public static Service service(Class<?> serviceClass) {
		return services.get(serviceClass);
	}

	static Service instance(Intent intent) {
		ComponentName component = intent.getComponent();
		if(application != RuntimeEnvironment.getApplication()) {
			// A new test's sandbox: no service runs yet.
			application = RuntimeEnvironment.getApplication();
			services.clear();
			connections.clear();
			bindings.clear();
			started.clear();
		}
		try {
			// Only the intent's component is read, so the intent must name its class explicitly.
			Class<?> serviceClass = Class.forName(component.getClassName());
			Service service = services.get(serviceClass);
			if(service == null) {
				// onCreate is called directly: ServiceController.create would run the main looper's
				// queue inside the caller (e.g. an activity's onStart), which the system never does.
				service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).get();
				service.onCreate();
				services.put(serviceClass, service);
			}
			return service;
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No service " + component, e);
		}
	}

	static void post(Runnable work) {
		new Handler(Looper.getMainLooper()).post(work);
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		Service service = instance(intent);
		started.add(service);
		// The id is taken before posting, so each queued onStartCommand gets its own number even
		// if several are posted before the looper runs.
		int id = ++startId;
		post(() -> service.onStartCommand(intent, 0, id));
		return intent.getComponent();
	}

	@Implementation
	protected ComponentName startForegroundService(Intent intent) {
		// Foreground starts are handled just like plain starts.
		return startService(intent);
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		Service service = services.get(instanceClass(intent));
		if(service != null) {
			started.remove(service);
			// A service that still has clients stays alive and only loses its started mark; the
			// last unbind then destroys it.
			if(bindings.getOrDefault(service, 0) == 0) {
				destroy(service);
			}
		}
		// True only when a service of that class was running.
		return service != null;
	}

	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		Service service = instance(intent);
		connections.put(connection, service);
		// merge starts the count at 1 for a new service and adds 1 otherwise.
		bindings.merge(service, 1, Integer::sum);
		// A bind undone before it is answered is never answered.
		post(() -> {
			if(connections.containsKey(connection)) connection.onServiceConnected(intent.getComponent(), service.onBind(intent));
		});
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection connection) {
		Service service = connections.remove(connection);
		// merge returns the new count, so onUnbind runs only when the last client leaves. An
		// unknown connection gives null and nothing happens.
		if(service != null && bindings.merge(service, -1, Integer::sum) == 0) {
			service.onUnbind(null);
			// A service that was only bound ends with its last client.
			if(!started.contains(service)) {
				destroy(service);
			}
		}
	}

	static Class<?> instanceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	static void destroy(Service service) {
		// Removes the service from every map before onDestroy runs, so code called from onDestroy
		// finds no trace of it.
		services.values().remove(service);
		bindings.remove(service);
		started.remove(service);
		service.onDestroy();
	}

	/** Runs the main looper, the services' worker loopers and the AsyncTasks until all are quiet. */
	public static void settle() {
		// The 30-second deadline bounds work that keeps posting more work, and in that case settle
		// returns without the loopers being idle.
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		// Three quiet passes in a row are needed, because one pass can end just before a worker
		// thread posts a reply to the main looper.
		while(quiet < 3 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			boolean busy = false;
			for(Looper looper : ShadowLooper.getAllLoopers()) {
				// Dead threads are skipped because their loopers can no longer run anything.
				if(looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					// Busy is judged before idling, from work that was waiting in this looper at
					// the start of the pass.
					busy |= !shadowOf(looper).isIdle();
					try {
						shadowOf(looper).idle();
					} catch (RuntimeException quit) {
						// A looper that quit meanwhile has nothing left to run.
					}
				}
			}
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
			// This checks the main looper again after the other loopers ran, because they may have
			// posted results back to it.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
			try {
				// The short 5 ms sleep while busy keeps the loop turning quickly; the longer 20 ms
				// sleep while quiet gives background threads time to post.
				Thread.sleep(busy ? 5 : 20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before returning, so the caller can still see it.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Lets the clock run (MediaPlayer's position, the services' timers) in steps, settling after each. */
	public static void run(long millis) {
		// Steps of 250 ms with a shorter last step: run(600) advances 250, 250 and 100, settling
		// after each step.
		for(long done = 0; done < millis; done += 250) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, millis - done)));
			settle();
		}
	}
}
