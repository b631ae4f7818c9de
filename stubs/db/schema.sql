-- Stand-in for the station backend's database (MariaDB): not the real one.
-- Tables and columns are the ones that the app's selqry strings name (datatype/AppInfo, NavigationItem,
-- StreamInfo, InfoItem, ImagePanel); the blobs and nodenames serve grabimg.php, grabstream.php, getnodes.php.

CREATE TABLE facebookapps (
  fba_id INT PRIMARY KEY,
  fba_code VARCHAR(64) NOT NULL DEFAULT ''
);

CREATE TABLE twitterapps (
  twit_id INT PRIMARY KEY,
  twit_key VARCHAR(128) NOT NULL DEFAULT '',
  twit_secret VARCHAR(128) NOT NULL DEFAULT ''
);

CREATE TABLE apps (
  app_id INT PRIMARY KEY,
  bundle_id VARCHAR(128) NOT NULL,
  apptype VARCHAR(16) NOT NULL,
  onoff VARCHAR(8) NOT NULL DEFAULT 'on',
  facebook INT NOT NULL,
  twitter INT NOT NULL,
  localytics VARCHAR(64) NOT NULL DEFAULT '',
  localytics_format VARCHAR(128) NOT NULL DEFAULT '',
  panels_url VARCHAR(255) NOT NULL DEFAULT '',
  autostart VARCHAR(8) NOT NULL DEFAULT 'no',
  `247_link` VARCHAR(255) NOT NULL DEFAULT '',
  triton_siteid VARCHAR(64) NOT NULL DEFAULT '',
  triton_code VARCHAR(64) NOT NULL DEFAULT '',
  triton_reward INT NOT NULL DEFAULT 0,
  player_color VARCHAR(16) NOT NULL DEFAULT '',
  nav_color VARCHAR(16) NOT NULL DEFAULT '',
  time_url VARCHAR(255) NOT NULL DEFAULT '',
  entvideo_id VARCHAR(64) NOT NULL DEFAULT '',
  entvideo_setting INT NOT NULL DEFAULT 0,
  ticker VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE navitems (
  navitem_id INT PRIMARY KEY,
  app_id INT NOT NULL,
  root_id INT NOT NULL DEFAULT 0,
  navitem_name VARCHAR(64) NOT NULL,
  image_name VARCHAR(64) NOT NULL DEFAULT '',
  function_value INT NOT NULL,
  action_value VARCHAR(255) NOT NULL DEFAULT '',
  use_altimage INT NOT NULL DEFAULT 0,
  nodes_id INT NOT NULL DEFAULT 0,
  altimage BLOB
);

CREATE TABLE streams (
  stream_id INT PRIMARY KEY,
  app_id INT NOT NULL,
  stream_name VARCHAR(64) NOT NULL,
  main_image VARCHAR(64) NOT NULL DEFAULT '',
  lowUrl VARCHAR(255) NOT NULL DEFAULT '',
  lowRead VARCHAR(32) NOT NULL DEFAULT '',
  highUrl VARCHAR(255) NOT NULL DEFAULT '',
  highRead VARCHAR(32) NOT NULL DEFAULT '',
  albumArt INT NOT NULL DEFAULT 0,
  preroll VARCHAR(255) NOT NULL DEFAULT '',
  preroll_setting INT NOT NULL DEFAULT 0,
  image BLOB,
  image_high BLOB
);

CREATE TABLE infoitems (
  infoitem_id INT PRIMARY KEY,
  app_id INT NOT NULL,
  infoitem_name VARCHAR(128) NOT NULL,
  infoitem_function INT NOT NULL,
  infoitem_action VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE panels (
  panel_id INT PRIMARY KEY,
  app_id INT NOT NULL,
  image_link VARCHAR(255) NOT NULL,
  url_link VARCHAR(255) NOT NULL DEFAULT '',
  redirect VARCHAR(4) NOT NULL DEFAULT 'n'
);

-- getnodes.php?table=<feed_table>&nid=<nodes_id>: node_names is "+item+title+..." (index 0 unused)
CREATE TABLE nodenames (
  feed_table VARCHAR(16) NOT NULL,
  nodes_id INT NOT NULL,
  node_names VARCHAR(255) NOT NULL,
  PRIMARY KEY (feed_table, nodes_id)
);

-- Stand-in loyalty API (stubs/server/LoyaltyStandIn.java): its members; sign-up adds rows, credit adds points.
CREATE TABLE loyalty_members (
  member_id INT AUTO_INCREMENT PRIMARY KEY,
  site_id VARCHAR(64) NOT NULL,
  email VARCHAR(128) NOT NULL,
  password_hash CHAR(64) NOT NULL,
  gender CHAR(1) NOT NULL DEFAULT '',
  zip CHAR(5) NOT NULL DEFAULT '',
  dob DATE,
  mailings VARCHAR(5) NOT NULL DEFAULT 'false',
  social_id VARCHAR(64),
  total_points INT NOT NULL DEFAULT 0,
  UNIQUE KEY (site_id, email)
);
