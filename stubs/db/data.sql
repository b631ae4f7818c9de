-- Stand-in data for the station backend's database: one small made-up station, not real data.
-- Feed and page links point at files under stubs/www/<host>/; streams at the stand-in stream host.

INSERT INTO facebookapps (fba_id, fba_code) VALUES (1, '000000000000042');
INSERT INTO twitterapps (twit_id, twit_key, twit_secret) VALUES (1, 'standin-twitter-key', 'standin-twitter-secret');

INSERT INTO apps (app_id, bundle_id, apptype, onoff, facebook, twitter, localytics, localytics_format, panels_url,
  autostart, `247_link`, triton_siteid, triton_code, triton_reward, player_color, nav_color, time_url,
  entvideo_id, entvideo_setting, ticker)
VALUES (42, 'com.talvetix.wwwl', 'android', 'on', 1, 1, 'standin-localytics-key', '', '',
  'no', 'https://appdata.example/ads/247.html', '1042', 'wwwl-listen', 5, '', '', 'https://feeds.example/onair.xml',
  '', 0, 'https://feeds.example/ticker.xml');

-- One item per NavigationType code; root 0 is the bottom strip, root 10 is the landing item "More". Item 3 is the
-- alarm's wake-up call: a hidden (off the strip) ALARM_LDR item, the first of its type.
INSERT INTO navitems (navitem_id, app_id, root_id, navitem_name, image_name, function_value, action_value, use_altimage, nodes_id, altimage) VALUES
 (1, 42, 0, 'Listen', 'home', 100, '', 1, 0, X'89504E470D0A1A0A0000000D4948445200000040000000400802000000250BE6890000008749444154785ED5C7311100200C00B1FAC30ABE2A0F0BECEF20775932EF0EADE7F49C9ED3737A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C9ED3737A4ECFE939B3C7D6737A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C0FF6840D2DC6D037250000000049454E44AE426082'),
 (2, 42, 0, 'Alarm', 'alarm', 101, '', 0, 0, NULL),
 (3, 42, 0, 'Morning Wake-Up', 'alarm', 116, 'hidden|https://appdata.example/ldr/wakeup.mp3', 0, 0, NULL),
 (4, 42, 0, 'Wake Up Call', 'alarm', 116, 'https://appdata.example/ldr/wakeup.mp3', 0, 0, NULL),
 (5, 42, 0, 'Website', 'web', 103, 'https://appdata.example/pages/station.html', 0, 0, NULL),
 (6, 42, 0, 'Info', 'info', 104, '', 0, 0, NULL),
 (7, 42, 0, 'Blog', 'blog', 105, 'https://feeds.example/blog.xml', 1, 1, X'89504E470D0A1A0A0000000D4948445200000040000000400802000000250BE6890000006B49444154785EEDCF310D800010C0C0D7C08A23A48023D4220001974F9ADCD4AD739FEF6AF34FBB34A035A035A035A035A035A035A035A035A035A035A035A035A035A035A035A035A035A035A035A035A035A035A0CD753CAB35A035A035A035A035A035A035A0AD1FF8004C4790F1C4D336650000000049454E44AE426082'),
 (8, 42, 0, 'Podcasts', 'podcast', 106, 'https://feeds.example/podcast.xml', 0, 0, NULL),
 (9, 42, 0, 'Video', 'video', 107, 'https://feeds.example/video.xml', 0, 0, NULL),
 (10, 42, 0, 'More', 'more', 201, '', 1, 0, X'89504E470D0A1A0A0000000D4948445200000040000000400802000000250BE6890000008749444154785ED5C7311100200C00B1FA64C549056099FD1DE42E4B66F6D97A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C9E33E7DA7A4ECFE9393DA7E7F49C9ED3737A4ECFE9393DA7E7F49C5EF3014CEFD4E274A67DC10000000049454E44AE426082'),
 (11, 42, 0, 'Quit', 'quit', 500, '', 0, 0, NULL),
 (12, 42, 10, 'Call the Studio', 'call', 108, '5555550142', 0, 0, NULL),
 (13, 42, 10, 'E-mail Us', 'email', 109, 'studio@appdata.example', 0, 0, NULL),
 (14, 42, 10, 'Text Us', 'text', 110, '5555550142', 0, 0, NULL),
 (15, 42, 10, 'Schedule', 'schedule', 111, 'https://feeds.example/schedule.xml', 0, 0, NULL),
 (16, 42, 10, 'Station Site', 'web', 113, 'https://appdata.example/pages/station.html', 0, 0, NULL),
 (17, 42, 10, 'Record', 'record', 114, 'studio@appdata.example', 0, 0, NULL),
 (18, 42, 10, 'Open Mic', 'record', 115, 'https://appdata.example/ldr/openmic.html|https://appdata.example/ldr/example.mp3|https://ldr.example/openmic/save', 0, 0, NULL),
 (19, 42, 10, 'YouTube', 'video', 117, 'https://feeds.example/youtube.xml', 0, 0, NULL),
 (20, 42, 10, 'Share Song', 'share', 119, '', 0, 0, NULL),
 (21, 42, 10, 'Car Mode', 'car', 202, '', 0, 0, NULL),
 (22, 42, 10, 'Car Mode Upgrade', 'car', 203, '', 0, 0, NULL),
 (23, 42, 0, 'Background', 'background', 102, '', 0, 0, NULL);

INSERT INTO streams (stream_id, app_id, stream_name, main_image, lowUrl, lowRead, highUrl, highRead, albumArt, preroll, preroll_setting, image, image_high) VALUES
 (1, 42, 'Station Live', 'load', 'http://stream.example:8000/live/low', '32k', 'http://stream.example:8000/live/high', '128k', 1, '', 0,
  X'89504E470D0A1A0A0000000D4948445200000030000000300802000000D8606ED00000008449444154785EEDCE2111C45010C0D028283B4B75522BD575D22A2060613ED8998782C2EFF91F05A7164E2D9C5A38B5706AE1D4C2A985530BA7164E2D9C5A38B5706AE1D4C2A985530BA7164E2D9C5A38B5706AE1D4C2A985530BA7164E2D9C5A38B5706AE1D4C2A985530BA7164E2D9C5A5CF77B941D9AECD06487263B34D9A1C971431F0B0B32975385EC750000000049454E44AE426082', X'89504E470D0A1A0A0000000D49484452000000600000006008020000006DFAE06F000000FF49444154785EEDD0310D020014C4D02A60C3124EB0822EA4B136B9846FA0C99B3A96E7FB9B3FD81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D3136C5D81463538C4D311EAF4FFE68D0A14187061D1A7468D0A14187061D1A7468D0A14187061D1A7468D0A14187061D1A7468D0A14187061D1A7468D0A14187061D7EB70ECA598D3650B60000000049454E44AE426082'),
 (2, 42, 'Station Two', 'load', 'http://stream.example:8000/two/low', '32k', 'http://stream.example:8000/two/high', '128k', 0, '', 0,
  X'89504E470D0A1A0A0000000D4948445200000030000000300802000000D8606ED00000005649444154785EEDCEA10D80401000C12F85048FA019AAA1F72F003192139B8C5AB5EB7AEF51D637FDAB2169481A9286A42169481A9286A42169481A9286A42169481A9286A42159C7738ED29034240D4943D2908C1BDAB37D2EAAF0C7CD9C0000000049454E44AE426082', X'89504E470D0A1A0A0000000D49484452000000600000006008020000006DFAE06F000000DC49444154785EEDD0B10980401000C12B453037B019ABB1F74F05E1B781818936DCB9DE9B8DF927BE0C0A0605838241C1A06050302818140C0A0605838241C1A06050302818140C0A0605838241C1A06050302818140C0A0605838241C1A06050302818140C0A0605838241C1A06050302818140C0A0605838241C1A06050302818140C0A0605838241C1A06050302818140C0A0605838241C1A06050302818140C0A0605838241C1A0605098E339D9302818140C0A0605838241C1A06050302818140C0A0605838241C1A06050302818140C0A0605838241C1A0B000B50DBAA5CEA4036B0000000049454E44AE426082');

INSERT INTO infoitems (infoitem_id, app_id, infoitem_name, infoitem_function, infoitem_action) VALUES
 (1, 42, 'Station Website', 201, 'https://appdata.example/pages/station.html'),
 (2, 42, 'E-mail the Studio', 202, 'studio@appdata.example'),
 (3, 42, 'Call the Studio', 203, '5555550142'),
 (4, 42, 'Text the Studio', 204, '5555550142'),
 (5, 42, 'Request line open\\n6 AM to midnight', 205, ''),
 (6, 42, 'Open in Browser', 211, 'https://appdata.example/pages/station.html'),
 (7, 42, 'Share Our Logo', 221, 'https://navimages.example/images/show1.png');

INSERT INTO panels (panel_id, app_id, image_link, url_link, redirect) VALUES
 (1, 42, 'https://navimages.example/images/panel1.png', 'https://appdata.example/pages/station.html', 'n'),
 (2, 42, 'https://navimages.example/images/panel2.png', 'https://appdata.example/pages/station.html', 'y');

INSERT INTO nodenames (feed_table, nodes_id, node_names) VALUES
 ('blog', 1, '+item+title+pubDate+author+link');

-- Loyalty members of the app's Triton site 1042 (LoyaltyStandIn); Pat signs in with Facebook (social id as in
-- stubs/java/com/facebook/StandInSettings.java).
INSERT INTO loyalty_members (member_id, site_id, email, password_hash, gender, zip, dob, mailings, social_id, total_points) VALUES
 (1001, '1042', 'sam.member@example.com', SHA2('listen123', 256), 'M', '62701', '1980-05-01', 'true', NULL, 250),
 (1002, '1042', 'pat.listener@example.com', SHA2('k3v9q2xw', 256), 'F', '62701', '1985-04-12', 'true', '100000000000001', 40);
