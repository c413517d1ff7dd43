/**
 * Loads task definitions from a text resource into a shared static Profile array and looks them up
 * by id; each instance tracks one task's id and whether it has started or finished, both false at
 * construction. loadTasks must run before getTaskIds or findTask, since tasks is null until then.
 * The name, value and description helpers build a fresh ItemInfoProvider per call and delegate to
 * it.
 */
public class TaskEntry {

	GameScreen gameContext;
	static Profile[] tasks = null;
	int id = -1;
	boolean done = false;
	boolean started = false;

	public TaskEntry(GameScreen screen, int taskID) {
		gameContext = screen;
		id = taskID;
		done = false;
		started = false;
	}

	static int[] getTaskIds() {
		int len = tasks.length;
		int[] taskids = new int[len];
		int index = 0;
		for (index = 0; index < len; index++) {
			// Returns the stored ids in file order.
			taskids[index] = tasks[index].sortOrder;
		}
		return taskids;
	}

	static String getTaskName(int dbId, GameScreen ui) {
		return new ItemInfoProvider(ui).getTaskTitle(dbId);
	}

	// Parses "@count=" followed by "@task|@id=..|@sw=..|@name=..|@intro=.." lines
	static void loadTasks(GameCanvas gameCanvas) {
		String res = gameCanvas.readTextResource("/option/task.txt");
		int pos = res.indexOf("=", res.indexOf("@count", 0));
		int end = res.indexOf("\r\n", pos);
		int index;
		int count = Integer.parseInt(res.substring(pos + 1, end));
		tasks = new Profile[count];

		for (index = 0; index < tasks.length; index++) {

			// The first search begins after the count line; each field search continues from the
			// previous '=', so fields must appear as id, sw, name, intro, with intro ending at
			// \r\n.
			pos = res.indexOf("=", res.indexOf("@id=",
					res.indexOf("@task|", end)));
			end = res.indexOf("|", pos);
			int id = Integer.parseInt(res.substring(pos + 1, end));

			pos = res.indexOf("=", res.indexOf("@sw=", pos));
			end = res.indexOf("|", pos);
			int sw = Integer.parseInt(res.substring(pos + 1, end));

			pos = res.indexOf("=", res.indexOf("@name=", pos));
			end = res.indexOf("|", pos);
			String name = res.substring(pos + 1, end);

			pos = res.indexOf("=", res.indexOf("@intro=", pos));
			end = res.indexOf("\r\n", pos);
			String intro = res.substring(pos + 1, end);

			tasks[index] = new Profile();
			tasks[index].sortOrder = id;
			tasks[index].priority = sw;
			tasks[index].title = name;
			tasks[index].description = intro;
		}

	}

	static int getTaskValue(int id, GameScreen ui) {
		return new ItemInfoProvider(ui).getItemCost(id);
	}

	static String getTaskDesc(int id, GameScreen ui) {
		return new ItemInfoProvider(ui).getTaskIntro(id);
	}

	static Profile findTask(int dbid) {
		int index;
		// First match wins; null when no task carries dbid.
		for (index = 0; index < tasks.length; index++)
			if (tasks[index].sortOrder == dbid)
				return tasks[index];
		return null;
	}

}
