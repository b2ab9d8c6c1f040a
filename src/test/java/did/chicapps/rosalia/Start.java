/*
 * Runs the app's services under Robolectric and prints what they broadcast. run() copies optional
 * seed files into the app's files folder and registers a printing receiver for every action built
 * from BROADCASTS. It then parses each semicolon-separated intent with parse, hands it to start,
 * and lists the files left behind. start keeps one ServiceController per service class in the
 * static map running, plus a rising startId, so repeated starts reuse a live instance until it
 * stops itself. reset clears that map and the LocalBroadcastManager singleton, and listen must run
 * before services broadcast, since only registered receivers see them.
 */
package did.chicapps.rosalia;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android, played by Robolectric, runs the app's services with the intents given on the
 * command line and prints every local broadcast they send. Not a test; run it as
 * {@code mvn -q test -Dtest=Start -Dintents='...' [-Dfiles=DIR]} (see README.md).
 * The tests use its host part, {@link #start(Intent)}, to run services as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The app's local broadcasts: the sender, then its actions. */
    static final String[] BROADCASTS = {
            "AudioCache ERROR DOWNLOADING DOWNLOADED DELETED STATUS_CHANGE ALREADY_IN_CACHE LOADED SAVED CANCELLED",
            "FileDownloader DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR",
            "AudioCacheSaver SAVED CANCELLED ERROR",
            "AudioCacheLoader LOADED FILE_NOT_FOUND CANCELLED ERROR",
            "AudioCacheUpdater SAVED CANCELLED ERROR",
            "Audioplayer_1591367089_b17f87e66d.PlaylistManager PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR"};

    /**
     * Keyed by service class, so at most one live controller exists per class; an entry leaves
     * only when its service stops itself, through stop, or through reset.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across calls and across reset.
     */
    private static int startId;

    /**
     * Starts the service that the intent names, with that intent, as Android would: created once,
     * onStartCommand, an IntentService's work run to its end, destroyed once it stops itself. Then
     * it starts each service that the running ones asked for, in turn, running the main looper
     * until idle after each. AsyncTasks run in place.
     */
    static void start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTask work then runs synchronously on the calling thread, so its results exist
        // before the loopers are idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Breadth-first: services asked for by a service wait behind those already queued, in the
        // order they were asked for.
        Deque<Intent> queue = new ArrayDeque<>();
        queue.add(intent);

        while (!queue.isEmpty()) {
            Intent next = queue.poll();
            // The class comes from the intent's component, so an intent without an explicit
            // component fails here with a NullPointerException.
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, next).create();
                running.put(cls, controller);
            }
            // The id is incremented before use, so the first start ever gets 1; the flags are
            // always 0.
            Service service = controller.withIntent(next).startCommand(0, ++startId).get();
            if (service instanceof IntentService) {
                // An IntentService hands its intent to its own worker looper, read here by
                // reflection; idling it runs that work to its end before the main looper is
                // drained.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Only a stop by the service itself destroys it here; a service that keeps running
            // gets the next intent for its class without a new onCreate.
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                running.remove(cls);
            }
            // Collects every startService call the shadow application recorded during this round.
            for (Intent asked; (asked = shadowOf(app).getNextStartedService()) != null; ) {
                queue.add(asked);
            }
        }
    }

    /** As in a new app process: no service running, a new LocalBroadcastManager. */
    static void reset() {
        running.clear();
        // With the singleton field cleared, the next getInstance builds a new manager, so
        // receivers registered by earlier listen calls no longer get broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The running instance of a service, or null. */
    static <T extends Service> T service(Class<T> cls) {
        // The containsKey check comes first because get on a missing class returns null.
        return running.containsKey(cls) ? cls.cast(running.get(cls).get()) : null;
    }

    /** Stops a running service, as stopService does. */
    static void stop(Class<? extends Service> cls) {
        // The class must be running; otherwise remove returns null and this throws.
        running.remove(cls).destroy();
        // Runs whatever onDestroy posted to the main looper, such as queued local broadcasts,
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every broadcast in BROADCASTS from now on, in the order delivered. */
    static List<Intent> record() {
        final List<Intent> broadcasts = new ArrayList<>();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The caller keeps this live list, which grows as broadcasts are delivered.
                broadcasts.add(intent);
            }
        });
        return broadcasts;
    }

    /** The last recorded broadcast of that action, or null. */
    static Intent last(List<Intent> broadcasts, String action) {
        // Every match overwrites found, so the latest wins; an empty list or no match gives null.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Registers the receiver for every broadcast in BROADCASTS. */
    static void listen(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // Intents carrying the default category match too; intents with no category match
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String line : BROADCASTS) {
            String[] words = line.split(" ");
            for (int i = 1; i < words.length; i++) {
                // The first word is the sender and the rest are actions, so "FileDownloader
                // PROGRESS" gives did.chicapps.rosalia.FileDownloader.broadcast.PROGRESS.
                filter.addAction("did.chicapps.rosalia." + words[0] + ".broadcast." + words[i]);
            }
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** A constant's value by its name in the class, else in AudioCacheService; else the name itself. */
    private static String constant(Class<?> cls, String name) throws IllegalAccessException {
        // The named class is searched before AudioCacheService, so a name declared in both takes
        // the class's value; getDeclaredField sees only fields declared in that class itself.
        for (Class<?> owner : new Class<?>[] {cls, AudioCacheService.class}) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return (String) field.get(null);
            } catch (NoSuchFieldException e) {
            }
        }
        // Falling back to the raw word lets a literal action or extra key be typed directly.
        return name;
    }

    /**
     * One intent: "Service ACTION type:NAME=value ...", action "-" for none, type s (string),
     * b (boolean), i (int, or a resource as @array/name) or l (long).
     */
    static Intent parse(Context context, String text) throws Exception {
        // For example "AudioCacheService - b:NAME=true" sets no action; type "b", name "NAME"
        // (kept as is if no such constant) and value "true" put a boolean extra true.
        String[] words = text.trim().split("\\s+");
        Class<?> cls = Class.forName("did.chicapps.rosalia." + words[0]);
        Intent intent = new Intent(context, cls);
        if (!"-".equals(words[1])) {
            intent.setAction(constant(cls, words[1]));
        }
        for (int i = 2; i < words.length; i++) {
            // Only the first character is the type and the second is skipped, so the separator
            // must be one character; an unknown type letter falls through to the string branch.
            String type = words[i].substring(0, 1);
            String name = constant(cls, words[i].substring(2, words[i].indexOf('=')));
            String value = words[i].substring(words[i].indexOf('=') + 1);
            if ("b".equals(type)) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else if ("i".equals(type) && value.startsWith("@")) {
                String[] res = value.substring(1).split("/");
                // "@array/name" splits into the resource type "array" and its name; getIdentifier
                // gives 0 when no such resource exists, and 0 is what gets put.
                intent.putExtra(name, context.getResources().getIdentifier(res[1], res[0], context.getPackageName()));
            } else if ("i".equals(type)) {
                intent.putExtra(name, Integer.parseInt(value));
            } else if ("l".equals(type)) {
                intent.putExtra(name, Long.parseLong(value));
            } else {
                intent.putExtra(name, value);
            }
        }
        return intent;
    }

    /** Prints each file in the folder with its size and MD5 sum, and its text when asked. */
    private static void list(File dir, boolean text) throws Exception {
        // listFiles returns null for a folder that doesn't exist, so such a folder prints nothing.
        for (File file : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // BigInteger(1, ...) reads the digest as unsigned, and %032x pads it with leading
            // zeros to 32 hex digits.
            System.out.printf("file %s %d bytes md5 %032x%n", file, bytes.length,
                    new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
            if (text) {
                System.out.println(new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String files = System.getProperty("files");
        if (files != null && !files.isEmpty()) {
            // The files property must name an existing folder; only plain files in it are copied,
            // flat into the files folder, replacing same names.
            for (File file : new File(files).listFiles(File::isFile)) {
                Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        // Registered before any intent starts, so the earliest broadcasts are printed too.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder("broadcast " + intent.getAction());
                Bundle extras = intent.getExtras();
                // Sorting the keys keeps the output order stable; an intent without extras prints
                // only its action line.
                for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
                    line.append("\n    ").append(key).append(" = ").append(extras.get(key));
                }
                System.out.println(line);
            }
        });

        // With no intents property, nothing is started and only the listings print; blank pieces
        // between semicolons are skipped.
        for (String text : System.getProperty("intents", "").split(";")) {
            if (!text.trim().isEmpty()) {
                System.out.println("start " + text.trim());
                start(parse(app, text));
            }
        }

        list(app.getFilesDir(), true);
        // The second folder is listed with sizes and sums only, never its text.
        list(new File(AudioCacheMap.EMPTY.getDirectory()), false);
    }
}
