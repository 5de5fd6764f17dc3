CREATE TABLE IF NOT EXISTS pel_individual_id (
	identity_number VARCHAR(32) NOT NULL PRIMARY KEY,
	iprs_photo LONGTEXT,
	photo_generated_status CHAR(2) NOT NULL DEFAULT '00',
	date_added DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);
