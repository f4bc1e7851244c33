/*
 * Checks the save hooks that SaveHandler puts around the platform's data service. Pre-save and
 * post-save scripts in a temporary folder run around each work item save, a non-empty pre-save
 * result refuses the save with that text, and post-save results and errors are ignored. Class
 * setup lays out the folders, points com.cydevia.home at them and hooks a log handler before the
 * first service lookup. Each test then starts with an empty script folder and an empty
 * DataService.SAVED, writes scripts, saves, and compares SAVED's text entries, which show each
 * item as it stood when stored.
 */
package com.cydevia.fme.workitemsave.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.tracker.model.WorkItem;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.DataService;
import com.cydevia.platform.persistence.IDataService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saves work items through the data service that the stand-in platform hands out, so the plug-in's
 * META-INF/hivemodule.xml puts SaveHandler in the path, with real scripts in a temporary script folder.
 */
public class SaveHandlerTest {

	/**
	 * Messages from SaveHandler's logger across all tests; it is never cleared, so tests check it
	 * with contains.
	 */
	private static final List<String> LOGGED = new ArrayList<String>();
	/**
	 * Held in a static field because java.util.logging keeps loggers only weakly, and a collected
	 * logger would lose the handler.
	 */
	private static final Logger SAVE_HANDLER_LOG = Logger.getLogger(SaveHandler.class.getName());
	private static File scripts;
	private static IDataService dataService;

	@BeforeClass
	public static void startPlatform() throws IOException {
		// Home and scripts are siblings under one root, so home + "/../scripts//workitemsave/"
		// resolves to root/scripts/workitemsave, the folder the tests write into.
		File root = Files.createTempDirectory("alm").toFile();
		new File(root, "home").mkdir();
		scripts = new File(root, "scripts/workitemsave");
		scripts.mkdirs();
		System.setProperty("com.cydevia.home", root + "/home");
		// Added before the lookup below so that a message logged while the service is built is
		// caught as well.
		SAVE_HANDLER_LOG.addHandler(new Handler() {
			@Override public void publish(LogRecord record) { LOGGED.add(record.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		});
		dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
	}

	@Before
	public void emptyScriptFolderAndStore() throws IOException {
		// Tests share the script folder and the static SAVED list, so both are emptied before each
		// test.
		FileUtils.cleanDirectory(scripts);
		DataService.SAVED.clear();
	}

	/**
	 * Overwrites an existing file, which lets a test change a script between two saves.
	 */
	private static void script(String name, String content) throws IOException {
		FileUtils.writeStringToFile(new File(scripts, name), content, StandardCharsets.UTF_8);
	}

	/**
	 * The fixed project, type and id make each stored entry read "p1/task/WI-1/" followed by the
	 * title.
	 */
	private static WorkItem save(String title) {
		WorkItem workItem = new WorkItem("p1", "task", "WI-1", title);
		dataService.save(workItem);
		return workItem;
	}

	/**
	 * Fails the test if the save completes or throws any other exception type.
	 */
	private static String refusal(String title) {
		return assertThrows(UserFriendlyRuntimeException.class, () -> save(title)).getMessage();
	}

	/**
	 * Wraps a given service in a new SaveHandler directly, without the registry, so a test can
	 * pass a lambda that fails.
	 */
	private static IDataService handlerAround(IDataService platformService) {
		return (IDataService) Proxy.newProxyInstance(SaveHandlerTest.class.getClassLoader(), new Class[] {IDataService.class}, new SaveHandler(platformService));
	}

	@Test
	public void platformHandsOutTheWrappedDataService() {
		save("plain");
		assertTrue(LOGGED.contains("Loaded, script directory is '" + System.getProperty("com.cydevia.home") + "/../scripts//workitemsave/'"));
		assertEquals(List.of("p1/task/WI-1/plain"), DataService.SAVED);
	}

	@Test
	public void preSaveScriptChangesTheSavedItem() throws IOException {
		// Uses the workItem, trackerService and cydeviaLog bindings; "checked " becomes "checked
		// true" only if trackerService is bound.
		script("pre-save.js", "cydeviaLog.info('pre'); workItem.setTitle(workItem.getTitle() + (trackerService != null))");
		save("checked ");
		assertEquals(List.of("p1/task/WI-1/checked true"), DataService.SAVED);
	}

	@Test
	public void nonEmptyPreSaveValueVetoesAndEmptyOneSaves() throws IOException {
		// The script returns the title, so "stop" refuses with that message and stores nothing,
		// while "" lets the save through.
		script("pre-save.js", "workItem.getTitle()");
		assertEquals("stop", refusal("stop"));
		assertEquals(List.of(), DataService.SAVED);
		save("");
		assertEquals(List.of("p1/task/WI-1/"), DataService.SAVED);
	}

	@Test
	public void postSaveScriptRunsAfterTheSaveAndItsValueAndErrorsAreIgnored() throws IOException {
		script("post-save.js", "workItem.setTitle('after'); 'ignored'");
		// SAVED keeps "before" as text from the moment of the save, while the object itself now
		// has "after".
		assertEquals("after", save("before").getTitle());
		assertEquals(List.of("p1/task/WI-1/before"), DataService.SAVED);
		// A throwing script and a missing include in post-save must still leave the save in place.
		script("post-save.js", "throw new Error('boom')");
		save("thrown");
		script("post-save.js", "#include missing.js");
		save("missing");
		assertEquals(List.of("p1/task/WI-1/before", "p1/task/WI-1/thrown", "p1/task/WI-1/missing"), DataService.SAVED);
	}

	@Test
	public void mostSpecificPrefixRunsAndJavaScriptBeforeGroovy() throws IOException {
		// Most specific first: project and type, then type, then project, then none, with .js
		// before .gy at each level; deleting the winner after each save exposes the next name.
		List<String> byPriority = List.of("p1-task-pre-save.js", "p1-task-pre-save.gy", "task-pre-save.js", "task-pre-save.gy",
				"p1-pre-save.js", "p1-pre-save.gy", "pre-save.js", "pre-save.gy");
		for (String name : byPriority) {
			script(name, "workItem.setTitle('" + name + "')");
		}
		for (String name : byPriority) {
			assertEquals(name, save("").getTitle());
			new File(scripts, name).delete();
		}
	}

	@Test
	public void includesAreExpandedMissingOnesAndLoopsRefuse() throws IOException {
		script("pre-save.js", "#include first.js\n");
		script("first.js", "#include second.js\n");
		script("second.js", "workItem.setTitle('included')");
		assertEquals("included", save("").getTitle());
		script("second.js", "#include missing.js");
		assertTrue(refusal("").contains("an file to include within a script could not be found"));
		// first.js and second.js now include each other, which must refuse; only the first save of
		// this test is stored.
		script("second.js", "#include first.js");
		assertTrue(refusal("").contains("endless lopp while including"));
		assertEquals(1, DataService.SAVED.size());
	}

	@Test
	public void brokenOrThrowingScriptRefusesTheSave() throws IOException {
		// A syntax error and a thrown error both refuse with the same message.
		script("pre-save.js", "this is not a script (");
		assertTrue(refusal("").contains("there was an error in the script"));
		script("pre-save.js", "throw new Error('boom')");
		assertTrue(refusal("").contains("there was an error in the script"));
		assertEquals(List.of(), DataService.SAVED);
	}

	@Test
	public void saveFromAHookScriptIsPlain() throws IOException {
		// Only two entries are expected, so the save started from post-save must not run the hooks
		// again, which would otherwise repeat without end.
		script("post-save.js", "workItem.setTitle('again'); workItem.save()");
		save("first");
		assertEquals(List.of("p1/task/WI-1/first", "p1/task/WI-1/again"), DataService.SAVED);
	}

	@Test
	public void itemWithoutProjectIsSavedWithoutHooks() throws IOException {
		// The item has no project and stores as "null/task/WI-2/t"; the vetoing script must not
		// run.
		script("pre-save.js", "'stop'");
		dataService.save(new WorkItem(null, "task", "WI-2", "t"));
		assertEquals(List.of("null/task/WI-2/t"), DataService.SAVED);
	}

	@Test
	public void platformSaveFailureReachesTheCallerOnce() {
		List<Object> calls = new ArrayList<Object>();
		IllegalStateException failure = new IllegalStateException("store down");
		// The failure must reach the caller as the same, unwrapped instance, and the platform save
		// must be called once, not again.
		IDataService handler = handlerAround(object -> { calls.add(object); throw failure; });
		assertSame(failure, assertThrows(IllegalStateException.class, () -> handler.save(new WorkItem("p1", "task", "WI-1", "t"))));
		assertEquals(1, calls.size());
	}

	@Test
	public void otherCallsReachThePlatformUnchanged() throws IOException {
		script("pre-save.js", "'stop'");
		// A plain string is not a work item, so the vetoing script must not apply to it.
		dataService.save("text");
		assertEquals(List.of("text"), DataService.SAVED);
		IllegalStateException failure = new IllegalStateException("store down");
		IDataService handler = handlerAround(object -> { throw failure; });
		assertSame(failure, assertThrows(IllegalStateException.class, () -> handler.save("text")));
	}

	@Test
	public void unreadableScriptFallsBackToAPlainSave() {
		// A directory named pre-save.js cannot be read as a script; the save must still go
		// through.
		new File(scripts, "pre-save.js").mkdir();
		save("t");
		assertEquals(List.of("p1/task/WI-1/t"), DataService.SAVED);
	}
}
