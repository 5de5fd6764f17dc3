/*
 * Runs the image job end to end against throwaway services: a jclouds "transient" blob store
 * exposed over S3 by S3Proxy on a random local port, plus two temporary folders. Setup copies
 * config.ini into the temp directory with those folder paths and the live endpoint, then points
 * the "config" system property at the copy. Each test seeds pel_individual_id rows with insert,
 * calls run, fix or uploadFileToStorage, and then checks the row statuses, the PNG files in the
 * folders and the blobs in the bucket.
 */
package com.lorlerex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteStreams;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.ini4j.Wini;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.BlobAccess;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IprsImageTest {
	@TempDir
	static Path dir;
	static S3Proxy s3Proxy;
	static BlobStore blobStore;
	static String bucket;

	@BeforeAll
	static void startSpaces() throws Exception {
		Wini ini = new Wini(new File("config.ini"));
		bucket = ini.get("spaces", "bucket");
		// The bucket name and the key and secret are read from the real config.ini, so the job's
		// signed requests match what S3Proxy accepts.
		blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		blobStore.createContainerInLocation(null, bucket);
		// Port 0 lets the operating system pick a free port; getPort is read after startup to find
		// the actual one.
		s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ini.get("spaces", "key"), ini.get("spaces", "secret")).build();
		s3Proxy.start();
		// start can return before the server is listening, so the endpoint is written only once
		// the state reads STARTED.
		while (!s3Proxy.getState().equals("STARTED")) {
			Thread.sleep(10);
		}
		Files.createDirectory(dir.resolve("psmt"));
		Files.createDirectory(dir.resolve("pidva"));
		ini.put("file", "psmt", dir.resolve("psmt").toString());
		ini.put("file", "pidva", dir.resolve("pidva").toString());
		ini.put("spaces", "endpoint", "http://127.0.0.1:" + s3Proxy.getPort());
		File config = dir.resolve("config.ini").toFile();
		ini.store(config);
		// The property is set only after the rewritten file has been stored, so it never names a
		// half-written file.
		System.setProperty("config", config.getPath());
	}

	@AfterAll
	static void stopSpaces() throws Exception {
		s3Proxy.stop();
	}

	@BeforeEach
	void clear() throws Exception {
		// Every test starts with an empty table and an empty bucket.
		try (Connection conn = new IprsImage().getConnection()) {
			conn.createStatement().executeUpdate("DELETE FROM pel_individual_id");
		}
		blobStore.clearContainer(bucket);
	}

	static String photo(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black PNG of the given size, Base64-encoded to match the text held in the photo
		// column.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	static void insert(String id, String photo, String status, String dateAdded) throws Exception {
		try (Connection conn = new IprsImage().getConnection()) {
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO pel_individual_id VALUES (?,?,?,?)");
			stmt.setString(1, id);
			stmt.setString(2, photo);
			stmt.setString(3, status);
			stmt.setString(4, dateAdded);
			stmt.executeUpdate();
		}
	}

	static String status(String id) throws Exception {
		try (Connection conn = new IprsImage().getConnection()) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT photo_generated_status FROM pel_individual_id WHERE identity_number = '" + id + "'");
			// The result of next is not checked, so an unknown id fails at getString instead of
			// returning null.
			rs.next();
			return rs.getString(1);
		}
	}

	static int connections() throws Exception {
		try (Connection conn = new IprsImage().getConnection()) {
			// The count includes the session opened for this query, but the test compares two
			// counts taken the same way, so it cancels out.
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'lorlerex'");
			rs.next();
			return rs.getInt(1);
		}
	}

	static File file(String folder, String id) {
		return dir.resolve(folder).resolve(id + ".png").toFile();
	}

	static byte[] uploaded(String id) throws Exception {
		// Uploaded photos are stored under the key searches-photos/<id>.png.
		try (InputStream in = blobStore.getBlob(bucket, "searches-photos/" + id + ".png").getPayload().openStream()) {
			return ByteStreams.toByteArray(in);
		}
	}

	@Test
	void runWritesUploadsAndMarksWaitingPhotos() throws Exception {
		// Rows 100 and 144 hold valid photos; 200 decodes to bytes that are not an image, 201 is
		// not Base64, 400 and 401 hold no photo, and 311 and 322 already carry the statuses 11 and
		// 22.
		String good = photo(6, 4);
		insert("100", good, "00", "2024-01-01");
		insert("144", good, "44", "2024-01-01");
		insert("200", Base64.getEncoder().encodeToString("no image".getBytes()), "00", "2024-01-01");
		insert("201", "no base64", "00", "2024-01-01");
		insert("311", good, "11", "2024-01-01");
		insert("322", good, "22", "2024-01-01");
		insert("400", "", "00", "2024-01-01");
		insert("401", " ", "00", "2024-01-01");

		new IprsImage().run();

		for (String id : new String[] {"100", "144"}) {
			assertEquals("11", status(id));
			for (String folder : new String[] {"psmt", "pidva"}) {
				BufferedImage image = ImageIO.read(file(folder, id));
				assertEquals(6, image.getWidth());
				assertEquals(4, image.getHeight());
			}
			// The uploaded blob must match the pidva copy byte for byte.
			assertArrayEquals(Files.readAllBytes(file("pidva", id).toPath()), uploaded(id));
		}
		assertEquals("22", status("200"));
		assertEquals("22", status("201"));
		assertEquals("11", status("311"));
		assertEquals("22", status("322"));
		assertEquals("00", status("400"));
		assertEquals("00", status("401"));
		for (String id : new String[] {"200", "201", "311", "322", "400", "401"}) {
			assertFalse(file("pidva", id).exists());
		}
		// Only rows 100 and 144 produce blobs.
		assertEquals(2, blobStore.countBlobs(bucket));
	}

	@Test
	void fixRewritesRowsAddedAfterCutOffWithoutUpload() throws Exception {
		// fix is expected to rewrite row 500 (dated 2020-04-07, status 22) but to leave row 600
		// (dated 2020-04-06) alone.
		insert("500", photo(3, 5), "22", "2020-04-07");
		insert("501", "no base64", "00", "2020-04-07");
		insert("600", photo(3, 5), "00", "2020-04-06");

		new IprsImage().fix();

		assertEquals("11", status("500"));
		assertEquals(5, ImageIO.read(file("psmt", "500")).getHeight());
		assertTrue(file("pidva", "500").exists());
		assertEquals("22", status("501"));
		assertEquals("00", status("600"));
		assertFalse(file("psmt", "600").exists());
		// fix writes files but uploads nothing.
		assertEquals(0, blobStore.countBlobs(bucket));
	}

	@Test
	void runKeepsPhotoWaitingAndClosesConnectionWhenUploadFails() throws Exception {
		insert("800", photo(2, 2), "00", "2024-01-01");
		int before = connections();
		// Removing the container makes the upload fail while the database stays reachable.
		blobStore.deleteContainer(bucket);
		try {
			new IprsImage().run();
		} finally {
			blobStore.createContainerInLocation(null, bucket);
		}
		// Closed sessions can linger briefly on the server, so this waits up to 50 × 100 ms = 5 s
		// for the count to return to its starting value.
		for (int i = 0; i < 50 && connections() > before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before, connections());
		assertEquals("00", status("800"));
	}

	@Test
	void jobsConnectToConfiguredPortAndSurviveRefusal() throws Exception {
		insert("900", photo(2, 2), "00", "2024-01-01");
		// The Config singleton's loaded Wini is edited in place through reflection, so the job
		// reads port 1 and its connection is refused.
		Field instance = Config.class.getDeclaredField("instance");
		Field ini = Config.class.getDeclaredField("ini");
		instance.setAccessible(true);
		ini.setAccessible(true);
		Wini settings = (Wini) ini.get(instance.get(null));
		// put returns the previous value, which the finally block restores for the later tests.
		String port = settings.put("database", "port", "1");
		try {
			// Neither job may throw when the database is unreachable, and row 900 must stay
			// unchanged.
			new IprsImage().run();
			new IprsImage().fix();
		} finally {
			settings.put("database", "port", port);
		}
		assertEquals("00", status("900"));
	}

	@Test
	void uploadStoresPublicPhotoAndReturnsItsUrl() throws Exception {
		Path photo = dir.resolve("upload.png");
		Files.write(photo, Base64.getDecoder().decode(photo(2, 2)));

		// Returns a URL that contains the bucket and key; the stored blob must be publicly
		// readable.
		String url = new IprsImage().uploadFileToStorage(photo.toString(), "searches-photos", "700.png");

		assertTrue(url.contains(bucket + "/searches-photos/700.png"), url);
		assertArrayEquals(Files.readAllBytes(photo), uploaded("700"));
		assertEquals(BlobAccess.PUBLIC_READ, blobStore.getBlobAccess(bucket, "searches-photos/700.png"));
	}
}
