-- Creates the database and its user on the local MariaDB: mariadb -u root < db/setup.sql
CREATE DATABASE IF NOT EXISTS letto CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'letto'@'127.0.0.1' IDENTIFIED BY 'letto';
CREATE USER IF NOT EXISTS 'letto'@'localhost' IDENTIFIED BY 'letto';
GRANT ALL PRIVILEGES ON letto.* TO 'letto'@'127.0.0.1';
GRANT ALL PRIVILEGES ON letto.* TO 'letto'@'localhost';
FLUSH PRIVILEGES;
