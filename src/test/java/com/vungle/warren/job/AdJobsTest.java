/*
 * Drives the SDK's job scheduling through a Robolectric job manager. Each test schedules a job
 * through its public scheduling call, checks the stored request's timing and extras, then runs the
 * job by id and checks its result, the SDK's log output or the report files left in a temporary
 * directory. For the send-report tests, the report URL property points either at a local HTTP
 * server or at a closed port.
 */
package com.vungle.warren.job;

import static org.junit.Assert.*;

import com.evernote.android.job.Job.Result;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.sun.net.httpserver.HttpServer;
import com.vungle.warren.storage.ReportStorage;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    private JobManager jobs;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The creator must be registered so that runJob can build a job from a request's tag.
        jobs = JobManager.create(RuntimeEnvironment.getApplication());
        jobs.addJobCreator(new SdkJobCreator());
        dir = Files.createTempDirectory("reports").toFile();
        // The send-report tests count on the jobs using this temporary directory, as their
        // assertions on its remaining file names show.
        new SdkJobCreator().setReportStorage(new ReportStorage(dir));
    }

    @After
    public void tearDown() {
        // Cleared so that a URL pointing at a stopped server or a closed port does not reach the
        // next test.
        System.clearProperty("vungle.report.url");
    }

    private JobRequest reconfig(List<String> placements, String appId) {
        ReconfigJob.scheduleReconfig(60000, placements, appId);
        List<JobRequest> all = jobs.getAllJobRequestsForTag("reconfigJob");
        return all.get(all.size() - 1);
    }

    @Test
    public void reconfigJobSchedulesAndInitsTheSdk() {
        JobRequest r = reconfig(Arrays.asList("p1", "p2"), "app1");
        assertTrue(r.isUpdateCurrent());
        assertEquals(60000, r.getStartMs());
        // The window ends 6000 ms after the 60000 ms start.
        assertEquals(66000, r.getEndMs());
        assertEquals("app1", r.getExtras().getString("appID", null));
        assertArrayEquals(new String[] {"p1", "p2"}, r.getExtras().getStringArray("placements"));
        assertEquals(Result.SUCCESS, jobs.runJob(r.getJobId()));
        assertTrue(ShadowLog.getLogsForTag("Vungle").stream().anyMatch(l -> l.msg.equals("init app1 [p1, p2]")));
    }

    @Test
    public void reconfigJobFailsWithoutAppIdOrPlacements() {
        // A missing app id or an empty placement list fails the job, and neither run logs an init.
        assertEquals(Result.FAILURE, jobs.runJob(reconfig(Arrays.asList("p1"), null).getJobId()));
        assertEquals(Result.FAILURE, jobs.runJob(reconfig(new ArrayList<>(), "app1").getJobId()));
        assertTrue(ShadowLog.getLogsForTag("Vungle").isEmpty());
    }

    @Test
    public void sendReportsJobSchedules() {
        JobRequest now = jobs.getJobRequest(SendReportsJob.scheduleSendReports(false));
        assertTrue(now.isStartNow() && now.isUpdateCurrent());
        // An immediate send retries with exponential backoff starting at 30 seconds.
        assertEquals(30000, now.getBackoffMs());
        assertEquals(JobRequest.BackoffPolicy.EXPONENTIAL, now.getBackoffPolicy());
        JobRequest later = jobs.getJobRequest(SendReportsJob.scheduleSendReports(true));
        // A deferred send may run any time within the first ten minutes, but only with a network
        // connection.
        assertEquals(0, later.getStartMs());
        assertEquals(600000, later.getEndMs());
        assertEquals(JobRequest.NetworkType.CONNECTED, later.requiredNetworkType());
        assertTrue(later.requirementsEnforced() && later.isUpdateCurrent());
    }

    @Test
    public void sendReportsJobSendsEachRecordAndDeletesTheAccepted() throws Exception {
        List<String> got = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
            synchronized (got) { got.add(body); }
            // Bodies containing ok are accepted with 200 and the rest refused with 500; -1 sends
            // no response body.
            x.sendResponseHeaders(body.contains("ok") ? 200 : 500, -1);
            x.close();
        });
        server.start();
        try {
            System.setProperty("vungle.report.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/r");
            write("1ReportRecord", "{\"ok\":1}");
            write("2ReportRecord", "{\"bad\":2}");
            write("3.txt", "{\"ok\":3}");
            assertEquals(Result.SUCCESS, jobs.runJob(SendReportsJob.scheduleSendReports(true)));
            // Sorted because the test does not fix the send order; the bad record sorts first
            // since b comes before o.
            got.sort(null);
            assertEquals(Arrays.asList("{\"bad\":2}", "{\"ok\":1}"), got);
            // Only the accepted record is deleted. The refused record and the file not named as a
            // record both remain, yet the job still reported success.
            assertEquals(Arrays.asList("2ReportRecord", "3.txt"), names());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sendReportsJobReschedulesOnIoFailureAndSucceedsWhenEmpty() throws Exception {
        assertEquals(Result.SUCCESS, jobs.runJob(SendReportsJob.scheduleSendReports(true)));
        int port;
        // Binds a free local port and closes it at once, so connecting there afterwards finds
        // nothing listening.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        System.setProperty("vungle.report.url", "http://127.0.0.1:" + port + "/r");
        write("1ReportRecord", "{}");
        int id = SendReportsJob.scheduleSendReports(false);
        // An IO failure asks for a reschedule, the request stays registered and the record file is
        // kept.
        assertEquals(Result.RESCHEDULE, jobs.runJob(id));
        assertNotNull(jobs.getJobRequest(id));
        assertEquals(Arrays.asList("1ReportRecord"), names());
    }

    @Test
    public void creatorMakesEachJobByTag() {
        SdkJobCreator c = new SdkJobCreator();
        assertTrue(c.create("cleanupJob") instanceof CleanupJob);
        assertTrue(c.create("downloadJob") instanceof DownloadJob);
        assertTrue(c.create("reconfigJob") instanceof ReconfigJob);
        assertTrue(c.create("sendReportsJob") instanceof SendReportsJob);
        try {
            // An unknown tag must throw IllegalArgumentException rather than return null.
            c.create("other");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    private List<String> names() {
        String[] n = dir.list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(n);
        return Arrays.asList(n);
    }
}
