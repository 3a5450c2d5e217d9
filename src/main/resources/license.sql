create table if not exists _license_device (name text primary key, enabled boolean not null default true, device_key text, encrypted_device_key text, reg_timestamp timestamptz, restict text);
create table if not exists _license_log (account_name text, device_name text, timestamp timestamptz, success boolean, memo text);
