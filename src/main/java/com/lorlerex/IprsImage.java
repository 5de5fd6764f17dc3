/*
 * Runs as a timer task that polls pel_individual_id for rows whose photo_generated_status is '00'
 * or '44' and whose iprs_photo is not blank. For each row it Base64-decodes the photo. If the
 * bytes decode to an image, it writes the image as PNG under the two directories named in the
 * [file] section, uploads the second copy to S3-compatible storage configured under [spaces], and
 * marks the row '11'. Otherwise it marks the row '22'. Because of these status changes, handled
 * rows drop out of later polls. fix() runs the same conversion over rows selected by date_added,
 * without uploading.
 */
package com.lorlerex;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main schedules this task, and each run() is one full pass over the pending rows.
 */
public class IprsImage extends TimerTask {
	private final Logger logger;
	
	public IprsImage() {
		logger = LoggerFactory.getLogger(this.getClass().getName());	
	}
	@Override
	public void run() {
		
		logger.info("Running again at " + Config.getDate());
		// Try-with-resources closes the connection when the pass ends, so each run opens a fresh
		// one through getConnection.
		try (Connection conn = this.getConnection()) {
			
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
			} catch (SQLException e) { 
				logger.warn(e.getMessage(), e.fillInStackTrace());
				e.printStackTrace();
			}
			// Status values '00' and '44' select pending rows, and the NOT IN filter rejects an
			// empty photo or one made of a single space.
			ResultSet rs = stmt.executeQuery("SELECT iprs_photo,photo_generated_status, identity_number from pel_individual_id where photo_generated_status IN ('00','44') AND iprs_photo NOT IN ('',' ') AND iprs_photo is NOT NULL");

			while (rs.next()) {
				String iprs_photo = rs.getString("iprs_photo");
				logger.info("-----------------------------------------------------------------");
				logger.info("-----------------------------------------------------------------");
				String identity_number = rs.getString("identity_number");
				// Undecodable Base64 comes back as an empty array rather than an exception, so
				// ImageIO.read below finds no reader and the row ends in the '22' branch.
				byte[] decodedBytes = decodePhoto(iprs_photo);

				logger.info("Decoded upload data : " + decodedBytes.length);	
				// Looked up on every row, but Config has already cached the parsed file, so this
				// does not read the disk again.
				String pidvaPath = Config.getProperty("file", "pidva");
				String psmtPath = Config.getProperty("file", "psmt");

				// For example, psmt = /out/a and identity number 123 give /out/a/123.png.
				String psmtFilePath = psmtPath+"/"+identity_number+".png";
				String pidvaFilePath = pidvaPath+"/"+identity_number+".png";

				logger.info("File save path : " + psmtFilePath);

				logger.info("File save path : " + psmtFilePath);

				// Returns null when no installed reader recognises the bytes, which is what
				// selects the '22' branch.
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodedBytes));

				// status '11' marks a written image, '22' an undecodable one
				if(image != null){
					File psmtFile = new File(psmtFilePath);
					File pidvaFile = new File(pidvaFilePath);

					// Both copies are re-encoded as PNG whatever the source format was, and any
					// existing file for the same identity number is replaced.
					ImageIO.write(image, "png", psmtFile);
					ImageIO.write(image, "png", pidvaFile);

					String location = "searches-photos";
					String fileName = identity_number+".png";
					// The upload runs before the status update. If it throws, the row stays
					// pending and is retried on the next run, and the exception is caught below,
					// ending this pass.
					this.uploadFileToStorage(pidvaFilePath,location,fileName);
					
					String query = "update pel_individual_id set photo_generated_status = '11' where identity_number = ?";
					PreparedStatement preparedStmt = conn.prepareStatement(query);
					preparedStmt.setString(1, identity_number);
					preparedStmt.executeUpdate();
					preparedStmt.close();
				}else{
					
					logger.info("Buffered Image is null");
					String query = "update pel_individual_id set photo_generated_status = '22' where identity_number = ?";
					PreparedStatement preparedStmt = conn.prepareStatement(query);
					preparedStmt.setString(1, identity_number);
					preparedStmt.executeUpdate();
					preparedStmt.close();
				}
		}
		rs.close();
		stmt.close();
		}catch (SQLException ex) {
			logger.warn(ex.getMessage(), ex.fillInStackTrace());
		}catch (IOException | RuntimeException ex) {
			logger.warn(ex.getMessage(), ex.fillInStackTrace());
		}

	}
	/**
	 * Main calls this once, before the timer starts. It selects by date_added rather than by
	 * status, so rows already marked '11' or '22' are converted and marked again. Files are
	 * written, but nothing is uploaded.
	 */
	public void fix() {
		
		try (Connection conn = this.getConnection()) {
			
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
			} catch (SQLException e) { 
				logger.warn(e.getMessage(), e.fillInStackTrace());
				e.printStackTrace();
			}
			ResultSet rs = stmt.executeQuery("SELECT iprs_photo,photo_generated_status, identity_number from pel_individual_id where date(date_added) > date('2020-04-06') AND iprs_photo NOT IN ('',' ') AND iprs_photo is NOT NULL");

			while (rs.next()) {
				String iprs_photo = rs.getString("iprs_photo");
				logger.info("-----------------------------------------------------------------");
				logger.info("-----------------------------------------------------------------");
				String identity_number = rs.getString("identity_number");
				byte[] decodedBytes = decodePhoto(iprs_photo);

				logger.info("Decoded upload data : " + decodedBytes.length);	
				String pidvaPath = Config.getProperty("file", "pidva");
				String psmtPath = Config.getProperty("file", "psmt");

				String psmtFilePath = psmtPath+"/"+identity_number+".png";
				String pidvaFilePath = pidvaPath+"/"+identity_number+".png";

				logger.info("File save path : " + psmtFilePath);

				BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodedBytes));

				if(image != null){
					File psmtFile = new File(psmtFilePath);
					File pidvaFile = new File(pidvaFilePath);

					ImageIO.write(image, "png", psmtFile);
					ImageIO.write(image, "png", pidvaFile);
					
					String query = "update pel_individual_id set photo_generated_status = '11' where identity_number = ?";
					PreparedStatement preparedStmt = conn.prepareStatement(query);
					preparedStmt.setString(1, identity_number);
					preparedStmt.executeUpdate();
					preparedStmt.close();
				}else{
					
					logger.info("Buffered Image is null");
					String query = "update pel_individual_id set photo_generated_status = '22' where identity_number = ?";
					PreparedStatement preparedStmt = conn.prepareStatement(query);
					preparedStmt.setString(1, identity_number);
					preparedStmt.executeUpdate();
					preparedStmt.close();
				}
		}
		rs.close();
		stmt.close();
		}catch (SQLException ex) {
			logger.warn(ex.getMessage(), ex.fillInStackTrace());
		}catch (IOException ex) {
			logger.warn(ex.getMessage(), ex.fillInStackTrace());
		}

	}
	/**
	 * The basic decoder rejects line breaks, data-URI prefixes and any character outside the
	 * standard alphabet. All of these map to an empty array.
	 */
	private byte[] decodePhoto(String base64Photo) {
		try {
			return Base64.getDecoder().decode(base64Photo);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
	public Connection getConnection() throws SQLException {
		Connection conn = null;
		try {
			String db = Config.getProperty("database", "dbname");
			String host = Config.getProperty("database", "host");
			String port = Config.getProperty("database", "port");
			String username = Config.getProperty("database", "username");
			String password = Config.getProperty("database", "password");
			String DB_URL = "jdbc:mysql://"+host+":"+port+"/"+db;

			conn = DriverManager.getConnection(DB_URL, username, password);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			logger.error(e.getMessage(), e.fillInStackTrace());
			throw e;
		}
		return conn;
	}
	private void convert_image(String base64Image,String image_path,String image_id){
		String extension;

		String check = "data:image/jpeg;base64";
		if (base64Image.contains("data:image")) {
			check = base64Image.split(",")[0];
			base64Image = base64Image.split(",")[1];
		}
		if ("data:image/jpeg;base64".equals(check)) {
			extension = "jpeg";
		} else if ("data:image/png;base64".equals(check)) {
			extension = "png";
		} else {
			extension = "jpg";
		}

		logger.info(base64Image);

		byte[] data = Base64.getDecoder().decode(base64Image);
		String path = image_path +"\\"+ image_id +"."+ extension;
		File file = new File(path);

		try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
			outputStream.write(data);
			logger.info("Image Save @ : " + path);
		} catch (IOException e) {
			e.printStackTrace();
			logger.warn(e.getMessage(), e.fillInStackTrace());
		}
	}
	/**
	 * Uploads filePath under the object key location/fileName with a public-read ACL and returns
	 * the object's URL. For example, searches-photos and 123.png give the key
	 * searches-photos/123.png.
	 */
	public String uploadFileToStorage(String filePath, String location,String fileName) {
		//Get s3 configurations
		String key = Config.getProperty("spaces", "key");
		String secret = Config.getProperty("spaces", "secret");
		String bucket = Config.getProperty("spaces", "bucket");
		String endpoint = Config.getProperty("spaces", "endpoint");
		String region = Config.getProperty("spaces", "region");

		System.out.println("got key " + key);
		System.out.println("got secret " + (secret == null ? null : "****"));
		System.out.println("got bucket " + bucket);
		System.out.println("got endpoint " + endpoint);
		System.out.println("got region " + region);

		//AWS configurations
		AWSCredentialsProvider awscp = new AWSStaticCredentialsProvider(new BasicAWSCredentials(key, secret));
		// A new client is built on each call, aimed at the configured endpoint and signing region
		// rather than the default AWS endpoint.
		AmazonS3 space = AmazonS3ClientBuilder.standard().withCredentials(awscp).withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region)).build();


		File file = new File(filePath);
		String objectKey = location+"/"+fileName;
		ObjectMetadata om = new ObjectMetadata();
		om.setContentLength(file.length());
		om.setContentType("image/jpg");
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectKey, file)
		.withCannedAcl(CannedAccessControlList.PublicRead);
		space.putObject(putObjectRequest);
		// getUrl composes the address from the bucket and key without contacting the service.
		return space.getUrl(bucket, objectKey).toString();
	}
}
