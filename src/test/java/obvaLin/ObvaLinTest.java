/*
 * Tests ObvaLin by writing small stormResult files and metric CSVs under the working directory,
 * calling its static steps or main, and reading back the files those steps write. The steps share
 * static state: combineThroughput sets realStartTime and endTime, which calCPUMetric and
 * calMemoryMetric then use as the measured window, and main keeps a worker name between calls.
 * reset clears these and rebuilds sampleOutput before each test, so results from one test cannot
 * reach the next.
 */
package obvaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs in Surefire's working directory (target/work), where the CSVs and sampleOutput/ are read.
 */
public class ObvaLinTest {
	/**
	 * Compared exactly against the first line of every sample file, including the trailing space.
	 */
	private static final String HEADER = "dataRate,spouts,bolts,cpu_used(%),memory_used(M),complete_latency(ms) ";

	@Before
	public void reset() throws Exception {
		delete(new File("runs"));
		delete(new File("sampleOutput"));
		new File("sampleOutput").mkdir();
		// main and combineThroughput fill realStartTime.
		ObvaLin.realStartTime = null;
		// main keeps the worker of an earlier call.
		Field worker = ObvaLin.class.getDeclaredField("workerName");
		worker.setAccessible(true);
		worker.set(null, "");
	}

	@Test
	public void mainWithPrefixAndWorkerWritesTheSample() throws IOException {
		layOut("runs/t1/w1");
		// The sample name is the prefix with "./" dropped and "/" turned into "_", then the
		// worker, giving runs_t1_w1_output. Throughput 101 is 100 from a plus 1 from b at 09:05.
		ObvaLin.main(new String[] { "./runs/t1", "w1" });
		assertArrayEquals(new String[] { HEADER, "101,2,4,20,3000,10", "202,2,4,50,1000,20" }, read("sampleOutput/runs_t1_w1_output"));
	}

	@Test
	public void mainWithFolderHourAndMinuteReadsTheFolderItself() throws IOException {
		layOut("runs/t2");
		// With no worker the name keeps an empty worker part, hence the double underscore; the two
		// numbers go to startHour and startMinute.
		ObvaLin.main(new String[] { "./runs/t2", "9", "5" });
		// Header plus two rows.
		assertEquals(3, read("sampleOutput/runs_t2__output").length);
		assertEquals(9, ObvaLin.startHour);
		assertEquals(5, ObvaLin.startMinute);
	}

	@Test
	public void combineThroughputStopsAtTheShortestFile() throws Exception {
		write("runs/ct/stormResult/long", "p", "1", "18 09:05,1,10", "18 09:10,2,20", "18 09:15,3,30");
		write("runs/ct/stormResult/short", "p", "1", "18 09:05,1,10", "18 09:10,2,20");
		// A folder cannot be opened, so getAllFiles leaves it out.
		new File("runs/ct/stormResult/folder").mkdir();
		// Matches the "dd HH:mm" time column of the storm rows.
		ObvaLin.dfOrigin = new SimpleDateFormat("dd HH:mm");
		ObvaLin.endTime = Calendar.getInstance();
		ObvaLin.combineThroughput("./runs/ct");
		// The two header lines are copied, throughput is summed row by row (1+1=2), and the third
		// row of long is dropped because short has only two.
		assertArrayEquals(new String[] { "p", "1", "18 09:05,2,10", "18 09:10,4,20" }, read("runs/ct/avgThroughout"));
		assertEquals("18 09:05", ObvaLin.dfOrigin.format(ObvaLin.realStartTime.getTime()));
		// The files are read in listFiles order: the last row read is the long file's third only
		// when it comes before the short one.
		List<String> order = Arrays.asList(new File("runs/ct/stormResult").list());
		// endTime follows the last row read, so the expected value depends on the order listFiles
		// returns.
		String end = order.indexOf("long") < order.indexOf("short") ? "18 09:15" : "18 09:10";
		assertEquals(end, ObvaLin.dfOrigin.format(ObvaLin.endTime.getTime()));
	}

	@Test
	public void calCPUMetricAveragesTheMiddleOfEachClosedWindow() throws Exception {
		window("runs/cpu");
		// Only the 09:06 and 09:08 rows count: ((10+5)+(20+5))/2 = 20, so the nice column is not
		// added. Rows before 09:06 or from 09:09:45 on are not used.
		write("cpu_metrics.csv", "time,user,nice,system",
				"2026-12-18T09:04:00+08:00,99,0,99",
				"2026-12-18T09:05:00+08:00,50,0,50",
				"2026-12-18T09:05:20+08:00,70,0,70",
				"2026-12-18T09:06:00+08:00,10,1000,5",
				"2026-12-18T09:08:00+08:00,20,1000,5",
				"2026-12-18T09:09:45+08:00,90,0,90",
				"2026-12-18T09:10:00+08:00,30,0,10",
				"2026-12-18T09:11:00+08:00,1,0,1",
				"2026-12-18T09:15:00+08:00,1,0,1");
		ObvaLin.calCPUMetric("./runs/cpu");
		assertArrayEquals(new String[] { "18 09:05,20" }, read("runs/cpu/cpuResult"));
	}

	@Test
	public void calMemoryMetricWritesMegabytes() throws Exception {
		window("runs/mem");
		// (3000000000+1000000000)/2 bytes = 2000000000, which becomes 2000 after dividing by
		// 1000000.
		write("memory_metrics.csv", "time,used",
				"2026-12-18T09:04:00+08:00,99",
				"2026-12-18T09:05:00+08:00,99",
				"2026-12-18T09:06:00+08:00,3000000000",
				"2026-12-18T09:08:00+08:00,1000000000",
				"2026-12-18T09:09:45+08:00,99",
				"2026-12-18T09:10:00+08:00,7",
				"2026-12-18T09:15:00+08:00,7");
		ObvaLin.calMemoryMetric("./runs/mem");
		assertArrayEquals(new String[] { "18 09:05,2000" }, read("runs/mem/memoryResult"));
	}

	@Test
	public void getSampleStopsAtTheShortestResult() throws IOException {
		write("runs/gs/avgThroughout", "spouts,bolts", "2,4", "18 09:05,101,10", "18 09:10,202,20");
		write("runs/gs/cpuResult", "18 09:05,20", "18 09:10,50", "18 09:15,60");
		write("runs/gs/memoryResult", "18 09:05,3000", "18 09:10,1000", "18 09:15,500");
		// avgThroughout has two data rows, so only two sample rows are written even though the
		// other two files have three.
		ObvaLin.getSample("./runs/gs");
		// Each row is throughput, spouts, bolts, cpu, memory, latency. Spouts and bolts come from
		// the second header line.
		assertArrayEquals(new String[] { HEADER, "101,2,4,20,3000,10", "202,2,4,50,1000,20" }, read("sampleOutput/runs_gs_output"));
	}

	@Test
	public void mainWithoutSampleOutputPrintsTheErrorAndKeepsTheResults() throws IOException {
		layOut("runs/t7/w1");
		// With the folder gone, main cannot open the sample file for writing.
		delete(new File("sampleOutput"));
		String printed = printedByMain("./runs/t7");
		assertTrue(printed.contains("FileNotFoundException: ./sampleOutput/runs_t7_w1_output"));
		// Two header lines plus three summed rows.
		assertEquals(5, read("runs/t7/w1/avgThroughout").length);
		assertEquals(2, read("runs/t7/w1/cpuResult").length);
		assertEquals(2, read("runs/t7/w1/memoryResult").length);
	}

	@Test
	public void mainWithoutTheCsvsPrintsTheErrorsAndGoesOn() throws IOException {
		layOut("runs/t8/w1");
		// Without the CSVs, calCPUMetric never writes cpuResult, so getSample then fails to open
		// it as well.
		new File("cpu_metrics.csv").delete();
		new File("memory_metrics.csv").delete();
		String printed = printedByMain("./runs/t8");
		assertTrue(printed.contains("FileNotFoundException: cpu_metrics.csv"));
		assertTrue(printed.contains("FileNotFoundException: memory_metrics.csv"));
		assertTrue(printed.contains("FileNotFoundException: ./runs/t8/w1/cpuResult"));
	}

	/** Runs main on <prefix> w1 and returns what it printed to System.err. */
	private static String printedByMain(String prefix) {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush so that everything main prints is in the buffer before it is read.
		System.setErr(new PrintStream(printed, true));
		try {
			ObvaLin.main(new String[] { prefix, "w1" });
		} finally {
			// Restored in finally so that an exception thrown by main does not leave System.err
			// redirected for later tests.
			System.setErr(err);
		}
		return printed.toString();
	}

	private static void layOut(String folder) throws IOException {
		write(folder + "/stormResult/a", "spouts,bolts", "2,4", "18 09:05,100,10", "18 09:10,200,20", "18 09:15,300,30");
		write(folder + "/stormResult/b", "spouts,bolts", "2,4", "18 09:05,1,11", "18 09:10,2,21", "18 09:15,3,31");
		write("cpu_metrics.csv", "time,user,nice,system",
				"2026-12-18T09:05:00+08:00,50,0,50",
				"2026-12-18T09:06:00+08:00,10,0,5",
				"2026-12-18T09:08:00+08:00,20,0,5",
				"2026-12-18T09:10:00+08:00,30,0,10",
				"2026-12-18T09:12:00+08:00,50,0,10",
				"2026-12-18T09:15:00+08:00,1,0,1");
		write("memory_metrics.csv", "time,used",
				"2026-12-18T09:05:00+08:00,1",
				"2026-12-18T09:06:00+08:00,4000000000",
				"2026-12-18T09:08:00+08:00,2000000000",
				"2026-12-18T09:10:00+08:00,1000000000",
				"2026-12-18T09:15:00+08:00,5");
	}

	/** Measured run from 18 09:05 to 18 09:10, as combineThroughput would set it. */
	private static void window(String folder) throws Exception {
		// Sets the same start and end that combineThroughput would set for rows running from 18
		// 09:05 to 18 09:10.
		SimpleDateFormat df = new SimpleDateFormat("dd HH:mm");
		ObvaLin.realStartTime = Calendar.getInstance();
		ObvaLin.realStartTime.setTime(df.parse("18 09:05"));
		ObvaLin.endTime = Calendar.getInstance();
		ObvaLin.endTime.setTime(df.parse("18 09:10"));
		// Creates the folder that the metric steps write their result file into.
		new File(folder).mkdirs();
	}

	private static void write(String path, String... lines) throws IOException {
		// The absolute form is used because a bare name such as cpu_metrics.csv has no parent, and
		// getParentFile would then return null.
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		FileWriter writer = new FileWriter(path);
		for (String line : lines) {
			writer.write(line + "\n");
		}
		writer.close();
	}

	private static String[] read(String path) throws IOException {
		// Returns the lines without their line endings.
		List<String> lines = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new FileReader(path));
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			lines.add(line);
		}
		br.close();
		return lines.toArray(new String[0]);
	}

	private static void delete(File file) {
		// Null for a plain file or a missing path, so both end the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// A missing file is ignored because the boolean result is not checked, so reset works on a
		// fresh directory.
		file.delete();
	}
}
