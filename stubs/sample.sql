-- Sample data for the host example and the tests (loaded after src/main/resources/license.sql):
-- the installation's secure code, the users that DBUserInfoProvider reads (passwords are SHA-1:
-- admin-pass, lin-pass; chen and wang@gmail.com sign in at the stand-in servers), and a device
-- licence as an administrator inserts it, with no key until the device's first login.
create table if not exists app_secure (SecureCode text);
insert into app_secure select 'sample-secure-code' where not exists (select 1 from app_secure);
create table if not exists users ("UserName" text primary key, "Password" text, "Roles" text, "LoginType" text, "IsSchoolAdministrator" text);
insert into users values
  ('admin', '255dc8496d11a7c44b2fe398825f0545d845f6d0', 'Admin', 'Local', '1'),
  ('lin', 'f8903f235097445ac9e620a0f77c7d40de8ead88', 'Teacher,Tutor', 'Local', '0'),
  ('chen', '', 'Teacher', 'Greening', '0'),
  ('wang@gmail.com', '', 'Teacher', 'Google', '0')
  on conflict do nothing;
insert into _license_device (name) values ('PC-01') on conflict do nothing;
