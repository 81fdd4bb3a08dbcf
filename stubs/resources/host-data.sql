-- Stand-in for the host framework's initial data: the administrator login (password "admin",
-- stored as its SHA-256) and the backup task.
INSERT INTO AaaLogin (NAME, PASSWORD_HASH, ACCOUNT_ROLE) VALUES ('admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 'Administrator');
INSERT INTO TaskInstance (TASK_NAME, ADMIN_STATUS) VALUES ('FWBackupSchedule', 4);
