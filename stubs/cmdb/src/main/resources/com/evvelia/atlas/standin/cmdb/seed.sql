-- Seed data of the CMDB stand-in: the views the default schema's DOQL queries read.
-- Edge rows: non-ASCII names, quotes, commas and line breaks, blank and zero ids, null references,
-- over-long and blank notes, fractional timestamps.
CREATE TABLE view_rack_v1 (rack_pk INTEGER, name VARCHAR(200), building VARCHAR(200), room VARCHAR(200), size INTEGER, notes VARCHAR(4000));
INSERT INTO view_rack_v1 VALUES
 (1, 'Rack A', 'HQ', 'Server room 1', 42, 'Front row'),
 (2, 'Rack "B", north', 'HQ', 'Server room 1', 42, NULL),
 (3, 'Baie Étoile', 'Paris', 'Salle 2', 24, 'Notes with
line break');

CREATE TABLE view_device_v1 (device_pk INTEGER, name VARCHAR(200), last_changed TIMESTAMP NOT NULL, serial_no VARCHAR(64),
 asset_no VARCHAR(64), type VARCHAR(64), service_level VARCHAR(64), customer VARCHAR(200), tags VARCHAR(400), in_service VARCHAR(8),
 rack_fk INTEGER, notes VARCHAR(4000));
INSERT INTO view_device_v1 VALUES
 (1, 'web-01', TIMESTAMP '2024-01-10 08:00:00', 'SN-W01', 'A-001', 'physical', 'Production', 'Acme', 'web, linux', 'yes', 1, 'Front end'),
 (2, 'db-01', TIMESTAMP '2024-01-11 09:30:00', 'SN-D01', 'A-002', 'physical', 'Production', 'Acme', 'database, linux', 'yes', 1, NULL),
 (3, 'Café 日本', TIMESTAMP '2024-01-12 10:00:00.5', 'SN-C03', NULL, 'virtual', 'QA', 'Zoë SARL', NULL, 'yes', 3, '   '),
 (4, 'lb "edge", west', TIMESTAMP '2024-01-13 11:00:00', 'SN-L04', 'A-004', 'physical', 'Production', NULL, 'network', 'no', NULL,
  'This device carries a deliberately long note so that the connector has to cut it to two hundred characters when it stores the value. The rest of this text is only padding: 0123456789 0123456789 0123456789 0123456789 0123456789'),
 (5, 'backup-05', TIMESTAMP '2024-01-14 12:00:00', 'SN-B05', 'A-005', 'physical', 'Development', 'Acme', 'backup', 'yes', 2, 'Tape library'),
 (NULL, 'no id', TIMESTAMP '2024-01-15 00:00:00', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 (0, 'zero id', TIMESTAMP '2024-01-15 00:00:00', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);

CREATE TABLE view_pdu_v1 (pdu_pk INTEGER, name VARCHAR(200), last_changed TIMESTAMP NOT NULL, pdu_model VARCHAR(200), rack_fk INTEGER, notes VARCHAR(4000));
INSERT INTO view_pdu_v1 VALUES
 (1, 'pdu-a1', TIMESTAMP '2024-01-05 00:00:00', 'APC AP8941', 1, NULL),
 (2, 'pdu-c1', TIMESTAMP '2024-01-06 00:00:00', 'Raritan PX3', NULL, 'Spare');

CREATE TABLE view_part_v1 (part_pk INTEGER, serial_no VARCHAR(64), last_changed TIMESTAMP NOT NULL, part_model VARCHAR(200),
 description VARCHAR(400), device_fk INTEGER);
INSERT INTO view_part_v1 VALUES
 (1, 'P-1001', TIMESTAMP '2024-01-07 00:00:00', 'DDR4 32GB', 'Memory module', 2),
 (2, 'P-1002', TIMESTAMP '2024-01-08 00:00:00', 'SSD 960GB', 'Disk, hot swap', NULL);

CREATE TABLE view_subnet_v1 (subnet_pk INTEGER, name VARCHAR(200), network VARCHAR(64), mask_bits INTEGER);
INSERT INTO view_subnet_v1 VALUES
 (1, 'Servers', '10.0.0.0', 29),
 (2, 'Management', '192.168.10.0', 30);

CREATE TABLE view_ipaddress_v1 (ipaddress_pk INTEGER, ip_address VARCHAR(64), last_changed TIMESTAMP NOT NULL, subnet_fk INTEGER);
INSERT INTO view_ipaddress_v1 VALUES
 (1, '10.0.0.1', TIMESTAMP '2024-01-02 00:00:00', 1),
 (2, '10.0.0.2', TIMESTAMP '2024-01-03 00:00:00', 1),
 (3, '192.168.10.1', TIMESTAMP '2024-01-04 00:00:00', 2);

CREATE TABLE view_vendor_v1 (vendor_pk INTEGER, name VARCHAR(200));
INSERT INTO view_vendor_v1 VALUES (1, 'Acme Software'), (2, 'Ünïcode Corp');

CREATE TABLE view_service_v1 (service_pk INTEGER, name VARCHAR(200), last_changed TIMESTAMP NOT NULL, category VARCHAR(200),
 description VARCHAR(400), notes VARCHAR(4000), vendor_fk INTEGER);
INSERT INTO view_service_v1 VALUES
 (1, 'nginx', TIMESTAMP '2024-01-09 00:00:00', 'Web server', 'HTTP front end', NULL, 1),
 (2, 'postgres', TIMESTAMP '2024-01-09 01:00:00', 'Database', 'Main database', 'Backed up nightly', NULL);

CREATE TABLE view_serviceinstance_v1 (serviceinstance_pk INTEGER, service_fk INTEGER, device_fk INTEGER, last_changed TIMESTAMP NOT NULL,
 startmode VARCHAR(64), state VARCHAR(64));
INSERT INTO view_serviceinstance_v1 VALUES
 (1, 1, 1, TIMESTAMP '2024-01-16 00:00:00', 'auto', 'running'),
 (2, 2, 2, TIMESTAMP '2024-01-16 01:00:00', 'auto', 'running'),
 (3, 2, NULL, TIMESTAMP '2024-01-16 02:00:00', 'manual', 'stopped');

CREATE TABLE view_service_v2 (service_pk INTEGER, pretty_name VARCHAR(200), last_changed TIMESTAMP NOT NULL, servicecategory_name VARCHAR(200),
 description VARCHAR(400), notes VARCHAR(4000), vendor_fk INTEGER);
INSERT INTO view_service_v2 SELECT service_pk, name, last_changed, category, description, notes, vendor_fk FROM view_service_v1;

CREATE TABLE view_serviceinstance_v2 (serviceinstance_pk INTEGER, service_fk INTEGER, device_fk INTEGER, last_changed TIMESTAMP NOT NULL,
 startmode VARCHAR(64), state VARCHAR(64));
INSERT INTO view_serviceinstance_v2 SELECT * FROM view_serviceinstance_v1;
