-- Replacement server for the show back end: database script of the example show "iabevents",
-- with the schema of every table the app reads and a few rows of each kind of content. The server
-- runs this script into a fresh SQLite file at start. Placeholders it fills in first: {BASE} (its
-- base URL), {NOW} (its start time), {TODAY} (start of today in the show's time zone), {VERSION}
-- (the show version). Dates are epoch seconds; every table has serverId, deleted and version.

-- Tables with a DataClasses row type (column names as the row classes read them)
CREATE TABLE abstracts (serverId TEXT PRIMARY KEY, abstractType TEXT, alpha TEXT, authors TEXT, body TEXT, bodyCrc32 INTEGER, bodyOnDemand INTEGER, category TEXT, datePublished INTEGER, deleted INTEGER DEFAULT 0, embargoDate INTEGER, embargoType TEXT, fullAbstract TEXT, fullAbstractIsDownload INTEGER, isEmbargoed INTEGER, keywords TEXT, name TEXT, number TEXT, sortText TEXT, subCategory TEXT, truncated INTEGER, type TEXT, version INTEGER DEFAULT 1);
CREATE TABLE abstractAuthors (serverId TEXT PRIMARY KEY, abstractId TEXT, deleted INTEGER DEFAULT 0, speakerId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE beacons (serverId TEXT PRIMARY KEY, decryptKey TEXT, deleted INTEGER DEFAULT 0, encryptedAsJson TEXT, thirdPartyId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE beaconAlerts (serverId TEXT PRIMARY KEY, beaconGroupName TEXT, beaconId TEXT, decryptKey TEXT, deleted INTEGER DEFAULT 0, encryptedAsJson TEXT, geofenceId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE books (serverId TEXT PRIMARY KEY, color TEXT, deleted INTEGER DEFAULT 0, description TEXT, imageUrl TEXT, name TEXT, sortText TEXT, type TEXT, version INTEGER DEFAULT 1);
CREATE TABLE bookLinks (serverId TEXT PRIMARY KEY, bookId TEXT, deleted INTEGER DEFAULT 0, name TEXT, price TEXT, url TEXT, version INTEGER DEFAULT 1);
CREATE TABLE booths (serverId TEXT PRIMARY KEY, actionUrl TEXT, backgroundColor INTEGER, boundsHeight REAL, boundsWidth REAL, boundsX REAL, boundsY REAL, captionHeight REAL, captionWidth REAL, captionX REAL, captionY REAL, deleted INTEGER DEFAULT 0, exhibitorId TEXT, exhibitorPicker INTEGER, fullCaption TEXT, image TEXT, isRectangular INTEGER, number TEXT, placeId TEXT, primaryExhibitorId TEXT, requiredCaption TEXT, subPlaceId TEXT, type TEXT, version INTEGER DEFAULT 1, z INTEGER);
CREATE TABLE boothAssignments (serverId TEXT PRIMARY KEY, assignedId TEXT, assignedType TEXT, boothId TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE boothCoordinates (serverId TEXT PRIMARY KEY, boothId TEXT, deleted INTEGER DEFAULT 0, orderNumber INTEGER, version INTEGER DEFAULT 1, x REAL, y REAL);
CREATE TABLE boothExitPoints (serverId TEXT PRIMARY KEY, boothId TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1, x REAL, y REAL);
CREATE TABLE categories (serverId TEXT PRIMARY KEY, categoryType TEXT, color INTEGER, deleted INTEGER DEFAULT 0, description TEXT, hidden INTEGER, hierarchyPosition INTEGER, itemCount INTEGER, lowerHierarchyTest INTEGER, name TEXT, parentId TEXT, sortText TEXT, upperHierarchyTest INTEGER, version INTEGER DEFAULT 1);
CREATE TABLE categoryAssignments (serverId TEXT PRIMARY KEY, assignedId TEXT, assignedType TEXT, categoryId TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE categoryFeaturedAssignments (serverId TEXT PRIMARY KEY, assignedId TEXT, assignedType TEXT, categoryId TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE conferenceAlerts (serverId TEXT PRIMARY KEY, android INTEGER, blackberry INTEGER, date INTEGER, deleted INTEGER DEFAULT 0, description TEXT, filtered INTEGER, fromExhibitorId TEXT, iphone INTEGER, title TEXT, version INTEGER DEFAULT 1, web TEXT);
CREATE TABLE dataPackets (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, value TEXT, version INTEGER DEFAULT 1);
CREATE TABLE documents (serverId TEXT PRIMARY KEY, date INTEGER, deleted INTEGER DEFAULT 0, name TEXT, size INTEGER, sortText TEXT, status INTEGER, type TEXT, url TEXT, version INTEGER DEFAULT 1);
CREATE TABLE documentCategorys (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, documentId TEXT, level1 TEXT, level2 TEXT, level3 TEXT, name TEXT, version INTEGER DEFAULT 1);
CREATE TABLE events (serverId TEXT PRIMARY KEY, allowAddToSchedule INTEGER, audienceResponseEnabled INTEGER, checkInCode TEXT, checkInEnabled INTEGER, date INTEGER, deleted INTEGER DEFAULT 0, description TEXT, duration INTEGER, exhibitorId TEXT, locationBoothId TEXT, locationDescription TEXT, parentId TEXT, prepopulate INTEGER, questionsEnabled INTEGER, rowColor INTEGER DEFAULT -1, sortText TEXT, sponsorImageUrl TEXT, sponsorLinkUrl TEXT, title TEXT, type TEXT, typeId TEXT, unlisted INTEGER, version INTEGER DEFAULT 1);
CREATE TABLE eventAbstracts (serverId TEXT PRIMARY KEY, abstractId TEXT, deleted INTEGER DEFAULT 0, eventId TEXT, number TEXT, version INTEGER DEFAULT 1);
CREATE TABLE eventSpeakers (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, eventId TEXT, role TEXT, speakerId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE eventTracks (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, eventId TEXT, trackId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE exhibitors (serverId TEXT PRIMARY KEY, address TEXT, alpha TEXT, boothNumbers TEXT, city TEXT, contactName TEXT, contactTitle TEXT, country TEXT, deleted INTEGER DEFAULT 0, description TEXT, email TEXT, fax TEXT, hideNameIfLogo INTEGER, logoUrl TEXT, meetingsApproved INTEGER, name TEXT, phone TEXT, primaryBoothId TEXT, rowColor INTEGER, score INTEGER, sortText TEXT, state TEXT, version INTEGER DEFAULT 1, website TEXT, zip TEXT);
CREATE TABLE geofences (serverId TEXT PRIMARY KEY, decryptKey TEXT, deleted INTEGER DEFAULT 0, encryptedAsJson TEXT, version INTEGER DEFAULT 1);
CREATE TABLE geofencedAlerts (serverId TEXT PRIMARY KEY, approved INTEGER, deleted INTEGER DEFAULT 0, description TEXT, placeId TEXT, recurring INTEGER, title TEXT, version INTEGER DEFAULT 1);
CREATE TABLE guidedTours (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, description TEXT, imageUrl TEXT, name TEXT, productId TEXT, published INTEGER, version INTEGER DEFAULT 1);
CREATE TABLE handouts (serverId TEXT PRIMARY KEY, assignedId TEXT, assignedType TEXT, deleted INTEGER DEFAULT 0, description TEXT, externalId TEXT, holdUntil INTEGER, removeAfter INTEGER, sortText TEXT, title TEXT, type TEXT, url TEXT, version INTEGER DEFAULT 1);
CREATE TABLE localPlaces (serverId TEXT PRIMARY KEY, address TEXT, deleted INTEGER DEFAULT 0, description TEXT, latitude REAL, longitude REAL, name TEXT, phone TEXT, sortText TEXT, subType TEXT, type TEXT, version INTEGER DEFAULT 1, website TEXT);
CREATE TABLE manifests (serverId TEXT PRIMARY KEY, currentVersion INTEGER, deleted INTEGER DEFAULT 0, tableName TEXT, version INTEGER DEFAULT 1);
CREATE TABLE newsItems (serverId TEXT PRIMARY KEY, content TEXT, date INTEGER, deleted INTEGER DEFAULT 0, feedName TEXT, permalink TEXT, title TEXT, uniqueId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE objectAttributes (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, locale TEXT, name TEXT, objectId TEXT, objectType TEXT, sortOrder INTEGER, value TEXT, version INTEGER DEFAULT 1, visible INTEGER);
CREATE TABLE persons (serverId TEXT PRIMARY KEY, address1 TEXT, address2 TEXT, attendeeId TEXT, bio TEXT, city TEXT, companyName TEXT, country TEXT, deleted INTEGER DEFAULT 0, email TEXT, facebook TEXT, firstName TEXT, isHidden INTEGER, lastName TEXT, linkedIn TEXT, middleName TEXT, name TEXT, phoneNumber TEXT, pictureUrl TEXT, sortText TEXT, state TEXT, suffix TEXT, title TEXT, twitter TEXT, version INTEGER DEFAULT 1, zip TEXT);
CREATE TABLE personGroups (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, groupName TEXT, personId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE places (serverId TEXT PRIMARY KEY, backgroundColor INTEGER, backgroundImage TEXT, backgroundImageScale REAL, backgroundRequired INTEGER, contentType TEXT, deleted INTEGER DEFAULT 0, equatorialCorrection REAL, height REAL, locationTechnology INTEGER, maxZoom REAL, minZoom REAL, name TEXT, offsetX REAL, offsetY REAL, parentId TEXT, scale REAL, sortText TEXT, type TEXT, version INTEGER DEFAULT 1, width REAL);
CREATE TABLE placeGpsPoints (serverId TEXT PRIMARY KEY, actualCoordinateX REAL, actualCoordinateY REAL, deleted INTEGER DEFAULT 0, mapCoordinateX TEXT, mapCoordinateY TEXT, placeId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE placeSponsors (serverId TEXT PRIMARY KEY, actionUrl TEXT, deleted INTEGER DEFAULT 0, exhibitorId TEXT, imageUrl TEXT, name TEXT, placeId TEXT, placeSponsorInfoId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE placeSponsorInfos (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, height REAL, opacity REAL, placeId TEXT, version INTEGER DEFAULT 1, width REAL, x REAL, y REAL);
CREATE TABLE premiumDocuments (serverId TEXT PRIMARY KEY, appleId TEXT, authorId TEXT, buttonLabel TEXT, date INTEGER, deleted INTEGER DEFAULT 0, description TEXT, hdThumbnailUrl TEXT, name TEXT, pageCount INTEGER, price REAL, publish INTEGER, resourceName TEXT, resourceSize INTEGER, thumbnailUrl TEXT, version INTEGER DEFAULT 1, webUrl TEXT);
CREATE TABLE premiumDocumentAuthors (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, description TEXT, logoUrl TEXT, name TEXT, version INTEGER DEFAULT 1);
CREATE TABLE premiumDocumentCategorys (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, name TEXT, parentId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE premiumDocumentCategoryAssociations (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, premiumDocumentCategoryId TEXT, premiumDocumentId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE presentations (serverId TEXT PRIMARY KEY, allowNoteTaking INTEGER, allowPreView INTEGER, audioLink TEXT, audioOffset REAL, deleted INTEGER DEFAULT 0, description TEXT, eventId TEXT, isEmbargoed INTEGER, placeholderSlideImage TEXT, precacheSlides INTEGER, title TEXT, version INTEGER DEFAULT 1);
CREATE TABLE presentationKeyframes (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, presentationId TEXT, slideId TEXT, time REAL, transitionSet TEXT, version INTEGER DEFAULT 1);
CREATE TABLE presentationSlides (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, embargoDate INTEGER, image TEXT, isEmbargoed INTEGER, presentationId TEXT, slideNumber INTEGER, text TEXT, version INTEGER DEFAULT 1);
CREATE TABLE pressItems (serverId TEXT PRIMARY KEY, date INTEGER, deleted INTEGER DEFAULT 0, exhibitorId TEXT, externalId TEXT, name TEXT, revision TEXT, url TEXT, version INTEGER DEFAULT 1);
CREATE TABLE products (serverId TEXT PRIMARY KEY, alpha TEXT, deleted INTEGER DEFAULT 0, description TEXT, exhibitorId TEXT, imageUrl TEXT, name TEXT, sortText TEXT, version INTEGER DEFAULT 1, website TEXT);
CREATE TABLE productCategories (serverId TEXT PRIMARY KEY, category1 TEXT, category2 TEXT, category3 TEXT, deleted INTEGER DEFAULT 0, productId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE productPictures (serverId TEXT PRIMARY KEY, caption TEXT, deleted INTEGER DEFAULT 0, main INTEGER, productId TEXT, sortText TEXT, thumbnailUrl TEXT, title TEXT, url TEXT, version INTEGER DEFAULT 1);
CREATE TABLE routeConnections (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, endPlaceId TEXT, endPointId TEXT, oneWay INTEGER, startPlaceId TEXT, startPointId TEXT, version INTEGER DEFAULT 1, weight INTEGER);
CREATE TABLE routePoints (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, exitType TEXT, orderNumber INTEGER, placeId TEXT, version INTEGER DEFAULT 1, x REAL, y REAL);
CREATE TABLE screens (serverId TEXT PRIMARY KEY, css TEXT, deleted INTEGER DEFAULT 0, json TEXT, name TEXT, version INTEGER DEFAULT 1);
CREATE TABLE shellAlerts (serverId TEXT PRIMARY KEY, created INTEGER, date INTEGER, deleted INTEGER DEFAULT 0, description TEXT, hasBeenPushed INTEGER, shouldPush INTEGER, showAbbreviation TEXT, showOnAll INTEGER, showOnAndroid INTEGER, showOnIphone INTEGER, showOnWeb INTEGER, title TEXT, updated INTEGER, version INTEGER DEFAULT 1);
CREATE TABLE shellScreens (serverId TEXT PRIMARY KEY, content TEXT, deleted INTEGER DEFAULT 0, name TEXT, title TEXT, type TEXT, version INTEGER DEFAULT 1);
CREATE TABLE shellScreenResources (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, name TEXT, screenId TEXT, type TEXT, value TEXT, version INTEGER DEFAULT 1);
CREATE TABLE speakers (serverId TEXT PRIMARY KEY, alpha TEXT, bio TEXT, company TEXT, deleted INTEGER DEFAULT 0, disclosures TEXT, email TEXT, facebook TEXT, firstName TEXT, imageUrl TEXT, lastName TEXT, linkedIn TEXT, middleName TEXT, name TEXT, phone TEXT, sortText TEXT, title TEXT, twitter TEXT, version INTEGER DEFAULT 1, website TEXT);
CREATE TABLE speakerTypes (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, speakerId TEXT, type TEXT, version INTEGER DEFAULT 1);
CREATE TABLE sponsorGraphics (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, name TEXT, sponsorGraphicsSetId TEXT, url TEXT, version INTEGER DEFAULT 1);
CREATE TABLE sponsorGraphicSets (serverId TEXT PRIMARY KEY, bias INTEGER, deleted INTEGER DEFAULT 0, isDefault INTEGER, timestamp INTEGER, version INTEGER DEFAULT 1);
CREATE TABLE stringResources (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, language TEXT, name TEXT, showAbbreviation TEXT, value TEXT, version INTEGER DEFAULT 1);
CREATE TABLE surveys (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, intro TEXT, live INTEGER, name TEXT, parentId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE surveyQuestions (serverId TEXT PRIMARY KEY, answerType TEXT, deleted INTEGER DEFAULT 0, instructionsText TEXT, question TEXT, questionIndex INTEGER, speakerId TEXT, surveyId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE surveyQuestionChoices (serverId TEXT PRIMARY KEY, choice TEXT, choiceIndex INTEGER, deleted INTEGER DEFAULT 0, surveyQuestionId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE tourStops (serverId TEXT PRIMARY KEY, boothId TEXT, deleted INTEGER DEFAULT 0, description TEXT, exhibitorId TEXT, guidedTourId TEXT, name TEXT, position INTEGER, submissionId TEXT, version INTEGER DEFAULT 1, x REAL, y REAL);
CREATE TABLE tourStopAssets (serverId TEXT PRIMARY KEY, assetId TEXT, audioUrl TEXT, deleted INTEGER DEFAULT 0, description TEXT, imageUrl TEXT, tourStopId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE tracks (serverId TEXT PRIMARY KEY, childTypeName TEXT, color INTEGER, deleted INTEGER DEFAULT 0, description TEXT, hierarchyPosition INTEGER, itemCount INTEGER, lowerHierarchyTest INTEGER, parentId TEXT, sortText TEXT, title TEXT, trackType TEXT, upperHierarchyTest INTEGER, version INTEGER DEFAULT 1);
CREATE TABLE treasureHunts (serverId TEXT PRIMARY KEY, surveyServerId TEXT, deleted INTEGER DEFAULT 0, name TEXT, pointsRequired INTEGER, surveyId TEXT, template TEXT, version INTEGER DEFAULT 1);
CREATE TABLE treasureHuntGoals (serverId TEXT PRIMARY KEY, surveyServerId TEXT, beaconId TEXT, codeHash TEXT, deleted INTEGER DEFAULT 0, description TEXT, exhibitorId TEXT, link TEXT, name TEXT, placeId TEXT, points INTEGER, surveyId TEXT, treasureHuntId TEXT, version INTEGER DEFAULT 1, x REAL, y REAL);
CREATE TABLE twitterPosts (serverId TEXT PRIMARY KEY, date INTEGER, deleted INTEGER DEFAULT 0, fromUser TEXT, fromUserProfileImageUrl TEXT, text TEXT, tweetId TEXT, version INTEGER DEFAULT 1);
CREATE TABLE videos (serverId TEXT PRIMARY KEY, assignedId TEXT, assignedType TEXT, caption TEXT, date INTEGER, deleted INTEGER DEFAULT 0, duration REAL, externalId TEXT, sortText TEXT, sourceUrl TEXT, summary TEXT, thumbnail TEXT, title TEXT, transcoded INTEGER, version INTEGER DEFAULT 1);
CREATE TABLE videoFormats (serverId TEXT PRIMARY KEY, deleted INTEGER DEFAULT 0, size INTEGER, type TEXT, url TEXT, version INTEGER DEFAULT 1, videoId TEXT);

-- Tables read only through raw SQL (no row class)
CREATE TABLE exhibitorStaff (serverId TEXT PRIMARY KEY, exhibitorId TEXT, name TEXT, meetingSlots TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE placeWifiSignals (serverId TEXT PRIMARY KEY, score REAL, bssid TEXT, reading INTEGER, placeId TEXT, mapX REAL, mapY REAL, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE papers (serverId TEXT PRIMARY KEY, name TEXT, fullPaper TEXT, body TEXT, bodyCRC32 TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE sessionHandouts (serverId TEXT PRIMARY KEY, name TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE exhibitorHandouts (serverId TEXT PRIMARY KEY, name TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE exhibitorVideos (serverId TEXT PRIMARY KEY, permalink TEXT, name TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
-- Older platform tables, kept empty (UserDatabase and FaradayToGalileoTranslator read them)
CREATE TABLE schedules (serverId TEXT, sessionId INTEGER, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE sessions (serverId TEXT, title TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
-- Server-side data the app does not read: ARS questions and alerts targeted at one attendee
CREATE TABLE arsQuestions (serverId TEXT PRIMARY KEY, scheduleId TEXT, question TEXT, choiceCount INTEGER, isOpen INTEGER, sortOrder INTEGER, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);
CREATE TABLE targetedAlerts (serverId TEXT PRIMARY KEY, alertId TEXT, attendeeId TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1);

-- Sessions, tracks and speakers
INSERT INTO tracks (serverId, title, description, trackType, childTypeName, color, hierarchyPosition, itemCount, lowerHierarchyTest, upperHierarchyTest, parentId, sortText) VALUES ('T1', 'Digital Media', 'Content, video and audio.', 'Topic', NULL, -13408564, 1, 2, 1, 2, NULL, 'Digital Media');
INSERT INTO tracks (serverId, title, description, trackType, childTypeName, color, hierarchyPosition, itemCount, lowerHierarchyTest, upperHierarchyTest, parentId, sortText) VALUES ('T2', 'Advertising Technology', 'Buying, selling and measuring.', 'Topic', NULL, -3381709, 2, 3, 3, 4, NULL, 'Advertising Technology');
INSERT INTO tracks (serverId, title, description, trackType, childTypeName, color, hierarchyPosition, itemCount, lowerHierarchyTest, upperHierarchyTest, parentId, sortText) VALUES ('T3', 'Keynotes', 'Main stage talks.', 'Format', NULL, -13395610, 3, 1, 5, 6, NULL, 'Keynotes');

INSERT INTO speakers (serverId, firstName, middleName, lastName, name, title, company, bio, email, phone, website, twitter, facebook, linkedIn, imageUrl, disclosures, alpha, sortText) VALUES ('S1', 'Maya', NULL, 'Chen', 'Maya Chen', 'VP Product', 'Acme Media', 'Maya leads product for Acme Media''s video platform.', 'maya.chen@acme-media.example', NULL, '{BASE}/files/pages/acme.html', 'mayachen', NULL, NULL, '{BASE}/files/images/speakers/s1.png', NULL, 'C', 'Chen Maya');
INSERT INTO speakers (serverId, firstName, middleName, lastName, name, title, company, bio, email, phone, website, twitter, facebook, linkedIn, imageUrl, disclosures, alpha, sortText) VALUES ('S2', 'Jonas', NULL, 'Berg', 'Jonas Berg', 'Data Scientist', 'Brightline Analytics', 'Jonas works on attention and outcome measurement.', 'jonas.berg@brightline.example', NULL, '{BASE}/files/pages/brightline.html', NULL, NULL, NULL, '{BASE}/files/images/speakers/s2.png', NULL, 'B', 'Berg Jonas');
INSERT INTO speakers (serverId, firstName, middleName, lastName, name, title, company, bio, email, phone, website, twitter, facebook, linkedIn, imageUrl, disclosures, alpha, sortText) VALUES ('S3', 'Priya', NULL, 'Nair', 'Priya Nair', 'CTO', 'Cobalt Ads', 'Priya builds supply path tooling at Cobalt Ads.', 'priya.nair@cobalt.example', NULL, '{BASE}/files/pages/cobalt.html', 'priyanair', NULL, NULL, '{BASE}/files/images/speakers/s3.png', NULL, 'N', 'Nair Priya');

INSERT INTO speakerTypes (serverId, speakerId, type) VALUES ('ST1', 'S1', 'keynote');
INSERT INTO speakerTypes (serverId, speakerId, type) VALUES ('ST2', 'S2', 'speaker');
INSERT INTO speakerTypes (serverId, speakerId, type) VALUES ('ST3', 'S3', 'author');
INSERT INTO speakerTypes (serverId, speakerId, type) VALUES ('ST4', 'S2', 'author');

INSERT INTO events (serverId, title, description, date, duration, type, parentId, locationDescription, locationBoothId, exhibitorId, allowAddToSchedule, audienceResponseEnabled, questionsEnabled, checkInEnabled, checkInCode, prepopulate, unlisted, rowColor, sponsorImageUrl, sponsorLinkUrl, sortText) VALUES ('E1', 'Opening Keynote: The Future of Attention', 'How audiences split their time across screens, and what that means for media.', {NOW} - 1800, 90, NULL, NULL, 'Ballroom A', 'R1', NULL, 1, 1, 1, 1, 'KEYNOTE', 0, 0, -1, '{BASE}/files/images/sponsor-banner.png', 'exhibitor://X1', 'Opening Keynote');
INSERT INTO events (serverId, title, description, date, duration, type, parentId, locationDescription, locationBoothId, exhibitorId, allowAddToSchedule, audienceResponseEnabled, questionsEnabled, checkInEnabled, checkInCode, prepopulate, unlisted, rowColor, sponsorImageUrl, sponsorLinkUrl, sortText) VALUES ('E2', 'Measuring Attention Across Screens', 'Methods and pitfalls of attention metrics.', {NOW} + 7200, 60, NULL, NULL, 'Room 201', 'R2', NULL, 1, 0, 1, 1, NULL, 0, 0, -1, NULL, NULL, 'Measuring Attention');
INSERT INTO events (serverId, title, description, date, duration, type, parentId, locationDescription, locationBoothId, exhibitorId, allowAddToSchedule, audienceResponseEnabled, questionsEnabled, checkInEnabled, checkInCode, prepopulate, unlisted, rowColor, sponsorImageUrl, sponsorLinkUrl, sortText) VALUES ('E3', 'Programmatic Deep Dive', 'A two-part look at programmatic buying. Registration required.', {TODAY} + 122400, 120, NULL, NULL, 'Room 201', 'R2', NULL, 2, 0, 0, 0, NULL, 0, 0, -1, NULL, NULL, 'Programmatic Deep Dive');
INSERT INTO events (serverId, title, description, date, duration, type, parentId, locationDescription, locationBoothId, exhibitorId, allowAddToSchedule, audienceResponseEnabled, questionsEnabled, checkInEnabled, checkInCode, prepopulate, unlisted, rowColor, sponsorImageUrl, sponsorLinkUrl, sortText) VALUES ('E4', 'Deep Dive Part 1: Supply Paths', 'First part of the deep dive.', {TODAY} + 122400, 60, NULL, 'E3', 'Room 201', 'R2', NULL, 1, 0, 0, 0, NULL, 0, 0, -1, NULL, NULL, 'Deep Dive Part 1');
INSERT INTO events (serverId, title, description, date, duration, type, parentId, locationDescription, locationBoothId, exhibitorId, allowAddToSchedule, audienceResponseEnabled, questionsEnabled, checkInEnabled, checkInCode, prepopulate, unlisted, rowColor, sponsorImageUrl, sponsorLinkUrl, sortText) VALUES ('E5', 'Networking Reception', 'Drinks and snacks on the terrace.', {TODAY} + 64800, 120, 'Entertainment', NULL, 'Terrace', NULL, NULL, 1, 0, 0, 0, NULL, 0, 0, -1, NULL, NULL, 'Networking Reception');
INSERT INTO events (serverId, title, description, date, duration, type, parentId, locationDescription, locationBoothId, exhibitorId, allowAddToSchedule, audienceResponseEnabled, questionsEnabled, checkInEnabled, checkInCode, prepopulate, unlisted, rowColor, sponsorImageUrl, sponsorLinkUrl, sortText) VALUES ('E6', 'Workshop: Privacy by Design', 'Hands-on workshop on privacy-safe targeting.', {TODAY} - 36000, 90, 'Workshop', NULL, 'Room 201', 'R2', NULL, 1, 0, 0, 0, NULL, 0, 0, -1, NULL, NULL, 'Workshop Privacy');
INSERT INTO events (serverId, title, description, date, duration, type, parentId, locationDescription, locationBoothId, exhibitorId, allowAddToSchedule, audienceResponseEnabled, questionsEnabled, checkInEnabled, checkInCode, prepopulate, unlisted, rowColor, sponsorImageUrl, sponsorLinkUrl, sortText) VALUES ('E7', 'Exhibitor Demo: Acme Player', 'Live demo at booth 101.', {TODAY} + 140400, 30, NULL, NULL, 'Booth 101', 'B1', 'X1', 1, 0, 0, 0, NULL, 0, 0, -1, NULL, NULL, 'Exhibitor Demo Acme');

-- EventFilterCache filters on events.typeId: the same value as type
UPDATE events SET typeId = type;

INSERT INTO eventSpeakers (serverId, eventId, speakerId, role) VALUES ('ES1', 'E1', 'S1', 'Keynote');
INSERT INTO eventSpeakers (serverId, eventId, speakerId, role) VALUES ('ES2', 'E2', 'S2', 'Speaker');
INSERT INTO eventSpeakers (serverId, eventId, speakerId, role) VALUES ('ES3', 'E3', 'S3', 'Moderator');
INSERT INTO eventSpeakers (serverId, eventId, speakerId, role) VALUES ('ES4', 'E4', 'S3', 'Speaker');
INSERT INTO eventSpeakers (serverId, eventId, speakerId, role) VALUES ('ES5', 'E6', 'S2', 'Speaker');
INSERT INTO eventSpeakers (serverId, eventId, speakerId, role) VALUES ('ES6', 'E7', 'S1', 'Speaker');

INSERT INTO eventTracks (serverId, eventId, trackId) VALUES ('ET1', 'E1', 'T3');
INSERT INTO eventTracks (serverId, eventId, trackId) VALUES ('ET2', 'E2', 'T1');
INSERT INTO eventTracks (serverId, eventId, trackId) VALUES ('ET3', 'E3', 'T2');
INSERT INTO eventTracks (serverId, eventId, trackId) VALUES ('ET4', 'E4', 'T2');
INSERT INTO eventTracks (serverId, eventId, trackId) VALUES ('ET5', 'E6', 'T1');
INSERT INTO eventTracks (serverId, eventId, trackId) VALUES ('ET6', 'E7', 'T2');

INSERT INTO eventAbstracts (serverId, eventId, abstractId, number) VALUES ('EA1', 'E2', 'AB2', 'O-01');

-- Maps, booths and routes
INSERT INTO places (serverId, name, type, parentId, backgroundImage, backgroundImageScale, backgroundColor, backgroundRequired, contentType, width, height, scale, minZoom, maxZoom, offsetX, offsetY, equatorialCorrection, locationTechnology, sortText) VALUES ('PL1', 'Exhibit Hall', 'dynamic', NULL, '{BASE}/files/maps/exhibit-hall.png', 2.5, -1, 1, 'exhibits', 1000.0, 750.0, 1.0, 0.5, 4.0, 0.0, 0.0, 1.0, 0, '1 Exhibit Hall');
INSERT INTO places (serverId, name, type, parentId, backgroundImage, backgroundImageScale, backgroundColor, backgroundRequired, contentType, width, height, scale, minZoom, maxZoom, offsetX, offsetY, equatorialCorrection, locationTechnology, sortText) VALUES ('PL2', 'Conference Level', 'static', NULL, '{BASE}/files/maps/conference-level.png', 2.5, -1, 1, 'image', 1000.0, 750.0, 1.0, 0.5, 4.0, 0.0, 0.0, 1.0, 0, '2 Conference Level');

INSERT INTO booths (serverId, number, type, placeId, subPlaceId, exhibitorId, primaryExhibitorId, fullCaption, requiredCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, backgroundColor, isRectangular, exhibitorPicker, image, actionUrl, z) VALUES ('B1', '101', 'booth', 'PL1', NULL, 'X1', 'X1', 'Acme Media', '101', 100.0, 100.0, 120.0, 80.0, 100.0, 100.0, 120.0, 80.0, -3355444, 1, 0, NULL, NULL, 0);
INSERT INTO booths (serverId, number, type, placeId, subPlaceId, exhibitorId, primaryExhibitorId, fullCaption, requiredCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, backgroundColor, isRectangular, exhibitorPicker, image, actionUrl, z) VALUES ('B2', '102', 'booth', 'PL1', NULL, 'X2', 'X2', 'Brightline Analytics', '102', 260.0, 100.0, 120.0, 80.0, 260.0, 100.0, 120.0, 80.0, -3355444, 1, 0, NULL, NULL, 0);
INSERT INTO booths (serverId, number, type, placeId, subPlaceId, exhibitorId, primaryExhibitorId, fullCaption, requiredCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, backgroundColor, isRectangular, exhibitorPicker, image, actionUrl, z) VALUES ('B3', '103', 'booth', 'PL1', NULL, 'X3', 'X3', 'Cobalt Ads', '103', 420.0, 100.0, 120.0, 80.0, 420.0, 100.0, 120.0, 80.0, -3355444, 1, 0, NULL, NULL, 0);
INSERT INTO booths (serverId, number, type, placeId, subPlaceId, exhibitorId, primaryExhibitorId, fullCaption, requiredCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, backgroundColor, isRectangular, exhibitorPicker, image, actionUrl, z) VALUES ('R1', 'Ballroom A', 'room', 'PL2', NULL, NULL, NULL, 'Ballroom A', 'Ballroom A', 50.0, 50.0, 300.0, 200.0, 50.0, 50.0, 300.0, 200.0, -2232577, 1, 0, NULL, NULL, 0);
INSERT INTO booths (serverId, number, type, placeId, subPlaceId, exhibitorId, primaryExhibitorId, fullCaption, requiredCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, backgroundColor, isRectangular, exhibitorPicker, image, actionUrl, z) VALUES ('R2', 'Room 201', 'room', 'PL2', NULL, NULL, NULL, 'Room 201', 'Room 201', 400.0, 50.0, 200.0, 150.0, 400.0, 50.0, 200.0, 150.0, -2232577, 1, 0, NULL, NULL, 0);

INSERT INTO boothAssignments (serverId, boothId, assignedId, assignedType) VALUES ('BA1', 'B1', 'X1', 'exhibitor');
INSERT INTO boothAssignments (serverId, boothId, assignedId, assignedType) VALUES ('BA2', 'B2', 'X2', 'exhibitor');
INSERT INTO boothAssignments (serverId, boothId, assignedId, assignedType) VALUES ('BA3', 'B3', 'X3', 'exhibitor');
INSERT INTO boothAssignments (serverId, boothId, assignedId, assignedType) VALUES ('BA4', 'R1', 'E1', 'event');
INSERT INTO boothAssignments (serverId, boothId, assignedId, assignedType) VALUES ('BA5', 'R2', 'E2', 'event');
INSERT INTO boothAssignments (serverId, boothId, assignedId, assignedType) VALUES ('BA6', 'R2', 'E3', 'event');
INSERT INTO boothAssignments (serverId, boothId, assignedId, assignedType) VALUES ('BA7', 'B1', 'E7', 'event');

INSERT INTO boothCoordinates (serverId, boothId, orderNumber, x, y) VALUES ('BC1', 'B1', 1, 100.0, 100.0);
INSERT INTO boothCoordinates (serverId, boothId, orderNumber, x, y) VALUES ('BC2', 'B1', 2, 220.0, 100.0);
INSERT INTO boothCoordinates (serverId, boothId, orderNumber, x, y) VALUES ('BC3', 'B1', 3, 220.0, 180.0);
INSERT INTO boothCoordinates (serverId, boothId, orderNumber, x, y) VALUES ('BC4', 'B1', 4, 100.0, 180.0);

INSERT INTO boothExitPoints (serverId, boothId, x, y) VALUES ('BE1', 'B1', 160.0, 190.0);
INSERT INTO boothExitPoints (serverId, boothId, x, y) VALUES ('BE2', 'B2', 320.0, 190.0);
INSERT INTO boothExitPoints (serverId, boothId, x, y) VALUES ('BE3', 'B3', 480.0, 190.0);

INSERT INTO routePoints (serverId, placeId, x, y, orderNumber, exitType) VALUES ('RP1', 'PL1', 160.0, 200.0, 1, NULL);
INSERT INTO routePoints (serverId, placeId, x, y, orderNumber, exitType) VALUES ('RP2', 'PL1', 320.0, 200.0, 2, NULL);
INSERT INTO routePoints (serverId, placeId, x, y, orderNumber, exitType) VALUES ('RP3', 'PL1', 480.0, 200.0, 3, NULL);
INSERT INTO routePoints (serverId, placeId, x, y, orderNumber, exitType) VALUES ('RP4', 'PL1', 50.0, 400.0, 4, 'exit');

INSERT INTO routeConnections (serverId, startPlaceId, startPointId, endPlaceId, endPointId, weight, oneWay) VALUES ('RC1', 'PL1', 'RP1', 'PL1', 'RP2', 160, 0);
INSERT INTO routeConnections (serverId, startPlaceId, startPointId, endPlaceId, endPointId, weight, oneWay) VALUES ('RC2', 'PL1', 'RP2', 'PL1', 'RP3', 160, 0);
INSERT INTO routeConnections (serverId, startPlaceId, startPointId, endPlaceId, endPointId, weight, oneWay) VALUES ('RC3', 'PL1', 'RP1', 'PL1', 'RP4', 230, 0);

INSERT INTO placeSponsorInfos (serverId, placeId, x, y, width, height, opacity) VALUES ('PSI1', 'PL1', 800.0, 600.0, 150.0, 100.0, 0.9);

INSERT INTO placeSponsors (serverId, placeId, placeSponsorInfoId, exhibitorId, name, imageUrl, actionUrl) VALUES ('PS1', 'PL1', 'PSI1', 'X1', 'Acme Media', '{BASE}/files/images/sponsor-map.png', NULL);

INSERT INTO placeWifiSignals (serverId, placeId, bssid, reading, score, mapX, mapY) VALUES ('PW1', 'PL1', 'aa:bb:cc:dd:ee:01', -55, 1.0, 300.0, 200.0);

-- Exhibitors, categories and products
INSERT INTO exhibitors (serverId, name, description, address, city, state, zip, country, contactName, contactTitle, email, phone, fax, website, logoUrl, boothNumbers, primaryBoothId, meetingsApproved, hideNameIfLogo, score, rowColor, alpha, sortText) VALUES ('X1', 'Acme Media', 'Video players and streaming for publishers.', '100 Main Street', 'New York', 'NY', '10001', 'USA', 'Lena Ortiz', 'Sales Lead', 'sales@acme-media.example', '+1 212 555 0101', NULL, '{BASE}/files/pages/acme.html', '{BASE}/files/images/exhibitors/acme.png', '101', 'B1', 1, 0, 50, NULL, 'A', 'Acme Media');
INSERT INTO exhibitors (serverId, name, description, address, city, state, zip, country, contactName, contactTitle, email, phone, fax, website, logoUrl, boothNumbers, primaryBoothId, meetingsApproved, hideNameIfLogo, score, rowColor, alpha, sortText) VALUES ('X2', 'Brightline Analytics', 'Attention and outcome measurement.', '20 Harbor Road', 'Boston', 'MA', '02110', 'USA', 'Sam Okafor', 'Product Manager', 'hello@brightline.example', '+1 617 555 0102', NULL, '{BASE}/files/pages/brightline.html', '{BASE}/files/images/exhibitors/brightline.png', '102', 'B2', 1, 0, 50, NULL, 'B', 'Brightline Analytics');
INSERT INTO exhibitors (serverId, name, description, address, city, state, zip, country, contactName, contactTitle, email, phone, fax, website, logoUrl, boothNumbers, primaryBoothId, meetingsApproved, hideNameIfLogo, score, rowColor, alpha, sortText) VALUES ('X3', 'Cobalt Ads', 'Supply path optimisation and bidding.', '5 Market Square', 'Chicago', 'IL', '60601', 'USA', NULL, NULL, 'info@cobalt.example', '+1 312 555 0103', NULL, '{BASE}/files/pages/cobalt.html', '{BASE}/files/images/exhibitors/cobalt.png', '103', 'B3', 0, 0, 50, NULL, 'C', 'Cobalt Ads');

INSERT INTO categories (serverId, name, description, categoryType, parentId, color, hidden, hierarchyPosition, itemCount, lowerHierarchyTest, upperHierarchyTest, sortText) VALUES ('C1', 'Media', NULL, 'exhibitor', NULL, NULL, 0, 1, 1, 1, 2, 'Media');
INSERT INTO categories (serverId, name, description, categoryType, parentId, color, hidden, hierarchyPosition, itemCount, lowerHierarchyTest, upperHierarchyTest, sortText) VALUES ('C2', 'Analytics', NULL, 'exhibitor', NULL, NULL, 0, 2, 1, 3, 4, 'Analytics');
INSERT INTO categories (serverId, name, description, categoryType, parentId, color, hidden, hierarchyPosition, itemCount, lowerHierarchyTest, upperHierarchyTest, sortText) VALUES ('C3', 'Ad Technology', NULL, 'exhibitor', NULL, NULL, 0, 3, 2, 5, 8, 'Ad Technology');
INSERT INTO categories (serverId, name, description, categoryType, parentId, color, hidden, hierarchyPosition, itemCount, lowerHierarchyTest, upperHierarchyTest, sortText) VALUES ('C4', 'Programmatic', NULL, 'exhibitor', 'C3', NULL, 0, 1, 1, 6, 7, 'Programmatic');

INSERT INTO categoryAssignments (serverId, categoryId, assignedId, assignedType) VALUES ('CA1', 'C1', 'X1', 'exhibitor');
INSERT INTO categoryAssignments (serverId, categoryId, assignedId, assignedType) VALUES ('CA2', 'C2', 'X2', 'exhibitor');
INSERT INTO categoryAssignments (serverId, categoryId, assignedId, assignedType) VALUES ('CA3', 'C4', 'X3', 'exhibitor');
INSERT INTO categoryAssignments (serverId, categoryId, assignedId, assignedType) VALUES ('CA4', 'C3', 'X1', 'exhibitor');

INSERT INTO categoryFeaturedAssignments (serverId, categoryId, assignedId, assignedType) VALUES ('CF1', 'C1', 'X1', 'exhibitor');

INSERT INTO exhibitorStaff (serverId, exhibitorId, name, meetingSlots) VALUES ('1002', 'X1', 'Lena Ortiz', '[{"start":' || ({TODAY} + 97200) || ',"end":' || ({TODAY} + 99000) || '},{"start":' || ({TODAY} + 100800) || ',"end":' || ({TODAY} + 102600) || '}]');
INSERT INTO exhibitorStaff (serverId, exhibitorId, name, meetingSlots) VALUES ('1003', 'X2', 'Sam Okafor', '[{"start":' || ({TODAY} + 111600) || ',"end":' || ({TODAY} + 113400) || '}]');

INSERT INTO products (serverId, exhibitorId, name, description, imageUrl, website, alpha, sortText) VALUES ('PR1', 'X1', 'Acme Player', 'An HTML5 video player with ad insertion.', '{BASE}/files/images/products/acme-player.png', '{BASE}/files/pages/acme.html', 'A', 'Acme Player');
INSERT INTO products (serverId, exhibitorId, name, description, imageUrl, website, alpha, sortText) VALUES ('PR2', 'X2', 'Brightline Dashboard', 'Attention metrics for every campaign.', '{BASE}/files/images/products/brightline-dashboard.png', '{BASE}/files/pages/brightline.html', 'B', 'Brightline Dashboard');
INSERT INTO products (serverId, exhibitorId, name, description, imageUrl, website, alpha, sortText) VALUES ('PR3', 'X3', 'Cobalt Bidder', 'A bidder tuned for supply path optimisation.', '{BASE}/files/images/products/cobalt-bidder.png', '{BASE}/files/pages/cobalt.html', 'C', 'Cobalt Bidder');

INSERT INTO productCategories (serverId, productId, category1, category2, category3) VALUES ('PC1', 'PR1', 'Video', 'Players', NULL);
INSERT INTO productCategories (serverId, productId, category1, category2, category3) VALUES ('PC2', 'PR2', 'Analytics', 'Dashboards', NULL);
INSERT INTO productCategories (serverId, productId, category1, category2, category3) VALUES ('PC3', 'PR3', 'Ad Technology', 'Bidding', NULL);

INSERT INTO productPictures (serverId, productId, title, caption, url, thumbnailUrl, main, sortText) VALUES ('PP1', 'PR1', 'Player', 'The player in a page.', '{BASE}/files/images/products/acme-player.png', '{BASE}/files/images/products/acme-player-thumb.png', 1, '1');
INSERT INTO productPictures (serverId, productId, title, caption, url, thumbnailUrl, main, sortText) VALUES ('PP2', 'PR1', 'Settings', 'Ad break settings.', '{BASE}/files/images/products/acme-player-settings.png', '{BASE}/files/images/products/acme-player-thumb.png', 0, '2');
INSERT INTO productPictures (serverId, productId, title, caption, url, thumbnailUrl, main, sortText) VALUES ('PP3', 'PR2', 'Dashboard', 'Campaign view.', '{BASE}/files/images/products/brightline-dashboard.png', '{BASE}/files/images/products/brightline-dashboard.png', 1, '1');

-- Attendees (attendeeId is the attendee's fmid on this server)
INSERT INTO persons (serverId, attendeeId, firstName, middleName, lastName, suffix, name, title, companyName, email, phoneNumber, address1, address2, city, state, zip, country, bio, facebook, twitter, linkedIn, pictureUrl, isHidden, sortText) VALUES ('PE1', '1001', 'Alex', NULL, 'Rivera', NULL, 'Alex Rivera', 'Marketing Director', 'Northwind Retail', 'alex.rivera@northwind.example', '+1 555 0111', NULL, NULL, 'Denver', 'CO', NULL, 'USA', 'Buys media for a retail chain.', NULL, 'alexr', NULL, '{BASE}/files/images/persons/pe1.png', 0, 'Rivera Alex');
INSERT INTO persons (serverId, attendeeId, firstName, middleName, lastName, suffix, name, title, companyName, email, phoneNumber, address1, address2, city, state, zip, country, bio, facebook, twitter, linkedIn, pictureUrl, isHidden, sortText) VALUES ('PE2', '1002', 'Lena', NULL, 'Ortiz', NULL, 'Lena Ortiz', 'Sales Lead', 'Acme Media', 'lena.ortiz@acme-media.example', '+1 555 0112', NULL, NULL, 'New York', 'NY', NULL, 'USA', NULL, NULL, NULL, NULL, '{BASE}/files/images/persons/pe2.png', 0, 'Ortiz Lena');
INSERT INTO persons (serverId, attendeeId, firstName, middleName, lastName, suffix, name, title, companyName, email, phoneNumber, address1, address2, city, state, zip, country, bio, facebook, twitter, linkedIn, pictureUrl, isHidden, sortText) VALUES ('PE3', '1003', 'Sam', NULL, 'Okafor', NULL, 'Sam Okafor', 'Product Manager', 'Brightline Analytics', 'sam.okafor@brightline.example', NULL, NULL, NULL, 'Boston', 'MA', NULL, 'USA', NULL, NULL, NULL, NULL, '{BASE}/files/images/persons/pe3.png', 0, 'Okafor Sam');
INSERT INTO persons (serverId, attendeeId, firstName, middleName, lastName, suffix, name, title, companyName, email, phoneNumber, address1, address2, city, state, zip, country, bio, facebook, twitter, linkedIn, pictureUrl, isHidden, sortText) VALUES ('PE4', '1004', 'Chris', NULL, 'Park', NULL, 'Chris Park', 'Buyer', 'Contoso Foods', 'chris.park@contoso.example', NULL, NULL, NULL, 'Seattle', 'WA', NULL, 'USA', NULL, NULL, NULL, NULL, '{BASE}/files/images/persons/pe4.png', 0, 'Park Chris');

INSERT INTO personGroups (serverId, personId, groupName) VALUES ('PG1', 'PE1', 'Attendees');
INSERT INTO personGroups (serverId, personId, groupName) VALUES ('PG2', 'PE2', 'Exhibitors');
INSERT INTO personGroups (serverId, personId, groupName) VALUES ('PG3', 'PE3', 'Exhibitors');
INSERT INTO personGroups (serverId, personId, groupName) VALUES ('PG4', 'PE4', 'Attendees');

-- Local places
INSERT INTO localPlaces (serverId, name, type, subType, description, address, phone, website, latitude, longitude, sortText) VALUES ('LP1', 'Trattoria Roma', 'Restaurants', 'Italian', 'Pasta and pizza, five minutes away.', '12 West 33rd Street', '+1 212 555 0131', '{BASE}/files/pages/local.html', 40.7489, -73.988, 'Trattoria Roma');
INSERT INTO localPlaces (serverId, name, type, subType, description, address, phone, website, latitude, longitude, sortText) VALUES ('LP2', 'Harbor Hotel', 'Hotels', 'Business', 'Show hotel with shuttle.', '400 Harbor Avenue', '+1 212 555 0132', '{BASE}/files/pages/local.html', 40.7527, -74.002, 'Harbor Hotel');
INSERT INTO localPlaces (serverId, name, type, subType, description, address, phone, website, latitude, longitude, sortText) VALUES ('LP3', 'Corner Coffee', 'Restaurants', 'Cafe', 'Coffee and pastries.', '8 West 34th Street', '+1 212 555 0133', NULL, 40.7497, -73.987, 'Corner Coffee');

-- Surveys
INSERT INTO surveys (serverId, name, intro, live, parentId) VALUES ('SV1', 'Session Feedback', 'Tell us how the session went.', 1, NULL);
INSERT INTO surveys (serverId, name, intro, live, parentId) VALUES ('SV2', 'Exhibitor Rating', 'Rate this exhibitor.', 1, NULL);
INSERT INTO surveys (serverId, name, intro, live, parentId) VALUES ('SV3', 'Show Survey', 'Help us plan next year.', 1, NULL);
INSERT INTO surveys (serverId, name, intro, live, parentId) VALUES ('SV4', 'Lead Qualification', 'Qualify this lead.', 1, NULL);
INSERT INTO surveys (serverId, name, intro, live, parentId) VALUES ('SV5', 'Speaker Rating', 'Rate this speaker.', 1, NULL);
INSERT INTO surveys (serverId, name, intro, live, parentId) VALUES ('SV6', 'Product Rating', 'Rate this product.', 1, NULL);
INSERT INTO surveys (serverId, name, intro, live, parentId) VALUES ('SV7', 'Hunt Prize Entry', 'Enter the prize draw.', 1, NULL);

INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q1', 'SV1', 1, 'rating', 'How would you rate this session?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q2', 'SV1', 2, 'singleselect', 'Was the content what you expected?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q3', 'SV1', 3, 'text', 'Any other comments?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q4', 'SV2', 1, 'rating', 'How useful was your visit?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q5', 'SV2', 2, 'text', 'What were you looking for?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q6', 'SV3', 1, 'singleselect', 'How did you hear about the show?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q7', 'SV3', 2, 'multiselect', 'Which topics interest you?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q8', 'SV3', 3, 'text', 'What should we add next year?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q9', 'SV4', 1, 'singleselect', 'Purchase timeframe', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q10', 'SV4', 2, 'text', 'Notes', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q11', 'SV5', 1, 'rating', 'How was the speaker?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q12', 'SV6', 1, 'rating', 'How does this product look?', NULL, NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q13', 'SV7', 1, 'instructions', 'Thanks for finishing the hunt!', 'Leave your email to enter the draw.', NULL);
INSERT INTO surveyQuestions (serverId, surveyId, questionIndex, answerType, question, instructionsText, speakerId) VALUES ('Q14', 'SV7', 2, 'text', 'Your email', NULL, NULL);

INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC1', 'Q2', 1, 'Yes');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC2', 'Q2', 2, 'Somewhat');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC3', 'Q2', 3, 'No');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC4', 'Q6', 1, 'A colleague');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC5', 'Q6', 2, 'Email');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC6', 'Q6', 3, 'Social media');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC7', 'Q7', 1, 'Measurement');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC8', 'Q7', 2, 'Programmatic');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC9', 'Q7', 3, 'Video');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC10', 'Q9', 1, 'This quarter');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC11', 'Q9', 2, 'This year');
INSERT INTO surveyQuestionChoices (serverId, surveyQuestionId, choiceIndex, choice) VALUES ('QC12', 'Q9', 3, 'Just looking');

-- News, alerts and social
INSERT INTO newsItems (serverId, uniqueId, feedName, title, content, permalink, date) VALUES ('1', 'news-1', 'Show News', 'Welcome to IAB Events', '<p>Badges are at the registration desk on level 1.</p>', '{BASE}/files/pages/welcome.html', {NOW} - 7200);
INSERT INTO newsItems (serverId, uniqueId, feedName, title, content, permalink, date) VALUES ('2', 'news-2', 'Show News', 'Keynote in Ballroom A', '<p>The opening keynote is in Ballroom A.</p>', '{BASE}/files/pages/welcome.html', {NOW} - 3600);
INSERT INTO newsItems (serverId, uniqueId, feedName, title, content, permalink, date) VALUES ('3', 'news-3', 'Industry News', 'Attention metrics report released', '<p>A new report compares attention metrics.</p>', '{BASE}/files/pages/welcome.html', {NOW} - 86400);

INSERT INTO conferenceAlerts (serverId, title, description, date, android, iphone, blackberry, web, filtered, fromExhibitorId) VALUES ('AL1', 'Keynote starts soon', 'The opening keynote starts in Ballroom A.', {NOW} - 600, 1, 1, 0, NULL, 0, NULL);
INSERT INTO conferenceAlerts (serverId, title, description, date, android, iphone, blackberry, web, filtered, fromExhibitorId) VALUES ('AL2', 'Reception tonight', 'Join us on the terrace at 6 pm.', {TODAY} + 61200, 1, 1, 0, NULL, 0, NULL);
INSERT INTO conferenceAlerts (serverId, title, description, date, android, iphone, blackberry, web, filtered, fromExhibitorId) VALUES ('AL3', 'Your meeting with Acme Media', 'Lena Ortiz is expecting you at booth 101.', {NOW} - 300, 1, 1, 0, NULL, 1, 'X1');

INSERT INTO targetedAlerts (serverId, alertId, attendeeId) VALUES ('TA1', 'AL3', '1001');

INSERT INTO twitterPosts (serverId, tweetId, fromUser, fromUserProfileImageUrl, text, date) VALUES ('TW1', '1001', 'iabevents', '{BASE}/files/images/twitter/iabevents.png', 'Doors are open! See you in Ballroom A. #iabevents', {NOW} - 5400);
INSERT INTO twitterPosts (serverId, tweetId, fromUser, fromUserProfileImageUrl, text, date) VALUES ('TW2', '1002', 'mayachen', '{BASE}/files/images/twitter/mayachen.png', 'Slides from my keynote are in the app. #iabevents', {NOW} - 1200);
INSERT INTO twitterPosts (serverId, tweetId, fromUser, fromUserProfileImageUrl, text, date) VALUES ('TW3', '1003', 'brightline', '{BASE}/files/images/twitter/brightline.png', 'Come see attention metrics live at booth 102. #iabevents', {NOW} - 300);

-- Documents, handouts, videos and the library
INSERT INTO documents (serverId, name, type, url, size, status, date, sortText) VALUES ('D1', 'Show Guide', 'document', '{BASE}/files/documents/show-guide.pdf', NULL, 1, {TODAY} + 0, 'Show Guide');
INSERT INTO documents (serverId, name, type, url, size, status, date, sortText) VALUES ('D2', 'Daily News Day 1', 'daily', '{BASE}/files/documents/daily-day1.pdf', NULL, 1, {TODAY} + 0, 'Daily News Day 1');
INSERT INTO documents (serverId, name, type, url, size, status, date, sortText) VALUES ('D3', 'Floor Plan', 'document', '{BASE}/files/documents/floor-plan.pdf', NULL, 1, {TODAY} + 0, 'Floor Plan');

INSERT INTO documentCategorys (serverId, documentId, name, level1, level2, level3) VALUES ('DC1', 'D1', 'Show Guide', 'Guides', NULL, NULL);
INSERT INTO documentCategorys (serverId, documentId, name, level1, level2, level3) VALUES ('DC2', 'D3', 'Floor Plan', 'Guides', NULL, NULL);

INSERT INTO handouts (serverId, assignedId, assignedType, title, description, type, url, externalId, holdUntil, removeAfter, sortText) VALUES ('HO1', 'E1', 'event', 'Keynote Slides', 'Slides from the opening keynote.', 'pdf', '{BASE}/files/handouts/keynote-slides.pdf', NULL, NULL, NULL, 'Keynote Slides');
INSERT INTO handouts (serverId, assignedId, assignedType, title, description, type, url, externalId, holdUntil, removeAfter, sortText) VALUES ('HO2', 'X1', 'exhibitor', 'Acme Media Kit', 'Rates and formats.', 'pdf', '{BASE}/files/handouts/acme-media-kit.pdf', NULL, NULL, NULL, 'Acme Media Kit');
INSERT INTO handouts (serverId, assignedId, assignedType, title, description, type, url, externalId, holdUntil, removeAfter, sortText) VALUES ('HO3', 'PR1', 'product', 'Acme Player Data Sheet', 'Specifications.', 'pdf', '{BASE}/files/handouts/acme-player-sheet.pdf', NULL, NULL, NULL, 'Acme Player Data Sheet');
INSERT INTO handouts (serverId, assignedId, assignedType, title, description, type, url, externalId, holdUntil, removeAfter, sortText) VALUES ('HO4', 'E3', 'event', 'Deep Dive Workbook', 'Exercises for the deep dive.', 'pdf', '{BASE}/files/handouts/deep-dive-workbook.pdf', NULL, NULL, NULL, 'Deep Dive Workbook');

INSERT INTO sessionHandouts (serverId, name) VALUES ('HO1', 'Keynote Slides');
INSERT INTO sessionHandouts (serverId, name) VALUES ('HO4', 'Deep Dive Workbook');

INSERT INTO exhibitorHandouts (serverId, name) VALUES ('HO2', 'Acme Media Kit');

INSERT INTO videos (serverId, assignedId, assignedType, title, caption, summary, sourceUrl, thumbnail, externalId, duration, transcoded, date, sortText) VALUES ('V1', 'X1', 'exhibitor', 'Acme Player Demo', 'Two-minute tour', 'A short tour of the player.', '{BASE}/files/videos/acme-player-demo.mp4', '{BASE}/files/images/videos/v1.png', NULL, 120.0, 1, {TODAY} + 0, 'Acme Player Demo');
INSERT INTO videos (serverId, assignedId, assignedType, title, caption, summary, sourceUrl, thumbnail, externalId, duration, transcoded, date, sortText) VALUES ('V2', 'E1', 'event', 'Keynote Highlights', 'Highlights', 'The best of the keynote.', '{BASE}/files/videos/keynote-highlights.mp4', '{BASE}/files/images/videos/v2.png', NULL, 60.0, 1, {TODAY} + 0, 'Keynote Highlights');

INSERT INTO videoFormats (serverId, videoId, type, url, size) VALUES ('VF1', 'V1', 'mp4', '{BASE}/files/videos/acme-player-demo.mp4', NULL);
INSERT INTO videoFormats (serverId, videoId, type, url, size) VALUES ('VF2', 'V2', 'mp4', '{BASE}/files/videos/keynote-highlights.mp4', NULL);

INSERT INTO exhibitorVideos (serverId, permalink, name) VALUES ('V1', '{BASE}/files/videos/acme-player-demo.mp4', 'Acme Player Demo');

INSERT INTO books (serverId, name, description, type, color, imageUrl, sortText) VALUES ('BK1', 'The Attention Economy Handbook', 'A field guide to attention metrics.', 'book', '#3366CC', '{BASE}/files/images/books/bk1.png', 'Attention Economy Handbook');

INSERT INTO bookLinks (serverId, bookId, name, price, url) VALUES ('BL1', 'BK1', 'Publisher', '$29.99', '{BASE}/files/pages/book.html');

INSERT INTO pressItems (serverId, exhibitorId, name, url, date, revision, externalId) VALUES ('PI1', 'X1', 'Acme launches Player 5', '{BASE}/files/press/acme-player-5.pdf', {NOW} - 86400, '1', NULL);

INSERT INTO premiumDocuments (serverId, name, description, price, publish, resourceName, resourceSize, pageCount, thumbnailUrl, hdThumbnailUrl, buttonLabel, webUrl, appleId, authorId, date) VALUES ('PD1', 'State of Attention Report', 'Free summary report.', 0.0, 1, 'attention-report.pdf', NULL, 12, '{BASE}/files/images/premium/pd1.png', '{BASE}/files/images/premium/pd1.png', 'Download', '{BASE}/files/pages/report.html', NULL, 'PDA1', {TODAY} + 0);
INSERT INTO premiumDocuments (serverId, name, description, price, publish, resourceName, resourceSize, pageCount, thumbnailUrl, hdThumbnailUrl, buttonLabel, webUrl, appleId, authorId, date) VALUES ('PD2', 'Benchmark Data Pack', 'Benchmarks by channel.', 9.99, 1, 'benchmark-pack.pdf', NULL, 40, '{BASE}/files/images/premium/pd2.png', '{BASE}/files/images/premium/pd2.png', 'Buy', '{BASE}/files/pages/report.html', NULL, 'PDA1', {TODAY} + 0);
INSERT INTO premiumDocuments (serverId, name, description, price, publish, resourceName, resourceSize, pageCount, thumbnailUrl, hdThumbnailUrl, buttonLabel, webUrl, appleId, authorId, date) VALUES ('PD3', 'Enterprise Dataset', 'Full dataset licence.', 499.0, 1, 'enterprise-dataset.pdf', NULL, 200, '{BASE}/files/images/premium/pd3.png', '{BASE}/files/images/premium/pd3.png', 'Buy on web', '{BASE}/files/pages/report.html', NULL, 'PDA1', {TODAY} + 0);

INSERT INTO premiumDocumentAuthors (serverId, name, description, logoUrl) VALUES ('PDA1', 'IAB Events Research', 'The show research team.', '{BASE}/files/images/premium/author.png');

INSERT INTO premiumDocumentCategorys (serverId, name, parentId) VALUES ('PDC1', 'Reports', NULL);

INSERT INTO premiumDocumentCategoryAssociations (serverId, premiumDocumentCategoryId, premiumDocumentId) VALUES ('PDCA1', 'PDC1', 'PD1');
INSERT INTO premiumDocumentCategoryAssociations (serverId, premiumDocumentCategoryId, premiumDocumentId) VALUES ('PDCA2', 'PDC1', 'PD2');
INSERT INTO premiumDocumentCategoryAssociations (serverId, premiumDocumentCategoryId, premiumDocumentId) VALUES ('PDCA3', 'PDC1', 'PD3');

-- Abstracts (papers is the older name the abstract screen still queries)
INSERT INTO abstracts (serverId, name, number, type, abstractType, authors, body, bodyCrc32, bodyOnDemand, category, subCategory, keywords, datePublished, embargoDate, embargoType, isEmbargoed, fullAbstract, fullAbstractIsDownload, truncated, alpha, sortText) VALUES ('AB1', 'Attention Metrics in Retail Media', 'P-01', 'poster', 'poster', 'Jonas Berg; Sam Okafor', 'We compare three attention metrics across 40 retail media campaigns and find that time in view predicts sales lift better than viewability alone.', 1514573099, 0, 'Measurement', 'Retail', 'attention, retail media', {TODAY} + 0, NULL, NULL, 0, '{BASE}/files/abstracts/ab1.pdf', 1, 0, 'A', 'Attention Metrics in Retail Media');
INSERT INTO abstracts (serverId, name, number, type, abstractType, authors, body, bodyCrc32, bodyOnDemand, category, subCategory, keywords, datePublished, embargoDate, embargoType, isEmbargoed, fullAbstract, fullAbstractIsDownload, truncated, alpha, sortText) VALUES ('AB2', 'Supply Path Optimisation at Scale', 'O-01', 'Oral', 'oral', 'Priya Nair', 'Supply path optimisation cut intermediary fees by a fifth across 200 publishers without loss of reach.', 2939921745, 0, 'Programmatic', NULL, 'supply path, fees', {TODAY} + 0, NULL, NULL, 0, '{BASE}/files/abstracts/ab2.pdf', 1, 0, 'S', 'Supply Path Optimisation at Scale');

INSERT INTO abstractAuthors (serverId, abstractId, speakerId) VALUES ('AA1', 'AB1', 'S2');
INSERT INTO abstractAuthors (serverId, abstractId, speakerId) VALUES ('AA2', 'AB2', 'S3');

INSERT INTO papers (serverId, name, fullPaper, body, bodyCRC32) VALUES ('AB1', 'Attention Metrics in Retail Media', '{BASE}/files/abstracts/ab1.pdf', 'We compare three attention metrics across 40 retail media campaigns and find that time in view predicts sales lift better than viewability alone.', '1514573099');
INSERT INTO papers (serverId, name, fullPaper, body, bodyCRC32) VALUES ('AB2', 'Supply Path Optimisation at Scale', '{BASE}/files/abstracts/ab2.pdf', 'Supply path optimisation cut intermediary fees by a fifth across 200 publishers without loss of reach.', '2939921745');

-- Presentation (live slides), ARS
INSERT INTO presentations (serverId, eventId, title, description, allowNoteTaking, allowPreView, isEmbargoed, precacheSlides, placeholderSlideImage, audioLink, audioOffset) VALUES ('P1', 'E1', 'The Future of Attention', 'Keynote slides.', 1, 1, 0, 1, '{BASE}/files/images/slides/placeholder.png', NULL, 0.0);

INSERT INTO presentationSlides (serverId, presentationId, slideNumber, image, text, isEmbargoed, embargoDate) VALUES ('PS1', 'P1', 1, '{BASE}/files/images/slides/p1-1.png', 'Title', 0, NULL);
INSERT INTO presentationSlides (serverId, presentationId, slideNumber, image, text, isEmbargoed, embargoDate) VALUES ('PS2', 'P1', 2, '{BASE}/files/images/slides/p1-2.png', 'Where attention goes', 0, NULL);
INSERT INTO presentationSlides (serverId, presentationId, slideNumber, image, text, isEmbargoed, embargoDate) VALUES ('PS3', 'P1', 3, '{BASE}/files/images/slides/p1-3.png', 'What to measure', 0, NULL);

INSERT INTO presentationKeyframes (serverId, presentationId, slideId, time, transitionSet) VALUES ('KF1', 'P1', 'PS1', 0.0, NULL);
INSERT INTO presentationKeyframes (serverId, presentationId, slideId, time, transitionSet) VALUES ('KF2', 'P1', 'PS2', 30.0, NULL);
INSERT INTO presentationKeyframes (serverId, presentationId, slideId, time, transitionSet) VALUES ('KF3', 'P1', 'PS3', 60.0, NULL);

INSERT INTO arsQuestions (serverId, scheduleId, question, choiceCount, isOpen, sortOrder) VALUES ('AQ1', 'E1', 'Which screen gets most of your attention? A: TV, B: Phone, C: Laptop, D: Tablet', 4, 1, 1);
INSERT INTO arsQuestions (serverId, scheduleId, question, choiceCount, isOpen, sortOrder) VALUES ('AQ2', 'E1', 'Closed warm-up question', 2, 0, 0);

-- Treasure hunt (codes: ACME, KIOSK, GUIDE) and guided tours
INSERT INTO treasureHunts (serverId, name, pointsRequired, surveyId, surveyServerId, template) VALUES ('H1', 'Expo Hall Hunt', 20, 'SV7', 'SV7', '<!-- BEGIN: main --><!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><script src="{JQUERYURL}"></script></head><body class="hunt"><h2>Expo Hall Hunt</h2><p>Find each stop and enter its code.</p><p><input id="code" type="text"> <a class="submit" href="{URLSCHEME}://huntCode?hunt={HUNTID}">Enter code</a></p><!-- BEGIN: noprofile --><p class="noprofile">Fill out your <a href="{URLSCHEME}://profile">profile</a> to take part.</p><!-- END: noprofile --><!-- BEGIN: goals --><ul class="goals"><!-- BEGIN: goal --><li id="{GOALID}" class="{GOALCOMPLETED}">{GOALNAME}<div>{DESCRIPTION}</div><!-- BEGIN: points --><span class="points">{POINTS} points</span><!-- END: points --><span class="total">{TOTALPOINTS}</span></li><!-- END: goal --></ul><!-- END: goals --><!-- BEGIN: completed --><p class="completed">You finished the hunt!</p><!-- END: completed --></body></html><!-- END: main -->');

INSERT INTO treasureHuntGoals (serverId, treasureHuntId, name, description, codeHash, points, exhibitorId, placeId, x, y, link, beaconId, surveyId, surveyServerId) VALUES ('G1', 'H1', 'Visit Acme Media', 'Ask at booth 101 for the code.', 'a3207b35d0f8f7f36d2e934af9df9c5bcb26bb8d', 10, 'X1', NULL, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO treasureHuntGoals (serverId, treasureHuntId, name, description, codeHash, points, exhibitorId, placeId, x, y, link, beaconId, surveyId, surveyServerId) VALUES ('G2', 'H1', 'Find the map kiosk', 'The kiosk is by the hall entrance.', 'ddf055211742ca115e0403b26abeff7f5899ff41', 10, NULL, 'PL1', 500.0, 400.0, NULL, NULL, NULL, NULL);
INSERT INTO treasureHuntGoals (serverId, treasureHuntId, name, description, codeHash, points, exhibitorId, placeId, x, y, link, beaconId, surveyId, surveyServerId) VALUES ('G3', 'H1', 'Read the show guide', 'The code is on the last page.', '352e6ac5516855e91d26fcc8a5b1281460d2bd83', 5, NULL, NULL, NULL, NULL, '{BASE}/files/documents/show-guide.pdf', NULL, NULL, NULL);

INSERT INTO guidedTours (serverId, name, description, imageUrl, productId, published) VALUES ('GT1', 'Innovation Tour', 'Three stands with new products.', '{BASE}/files/images/tours/gt1.png', NULL, 1);
INSERT INTO guidedTours (serverId, name, description, imageUrl, productId, published) VALUES ('GT2', 'Executive Tour', 'Guided tour with audio (premium).', '{BASE}/files/images/tours/gt2.png', 'tour.executive', 1);

INSERT INTO tourStops (serverId, guidedTourId, position, name, description, exhibitorId, boothId, submissionId, x, y) VALUES ('TS1', 'GT1', 1, 'Acme Media', 'Start with the new player.', 'X1', 'B1', NULL, 160.0, 140.0);
INSERT INTO tourStops (serverId, guidedTourId, position, name, description, exhibitorId, boothId, submissionId, x, y) VALUES ('TS2', 'GT1', 2, 'Brightline Analytics', 'See attention metrics live.', 'X2', 'B2', NULL, 320.0, 140.0);
INSERT INTO tourStops (serverId, guidedTourId, position, name, description, exhibitorId, boothId, submissionId, x, y) VALUES ('TS3', 'GT2', 1, 'Cobalt Ads', 'Bidding walkthrough.', 'X3', 'B3', NULL, 480.0, 140.0);

INSERT INTO tourStopAssets (serverId, tourStopId, assetId, description, imageUrl, audioUrl) VALUES ('TA1', 'TS1', 'A1', 'Booth 101', '{BASE}/files/images/tours/ts1.png', NULL);
INSERT INTO tourStopAssets (serverId, tourStopId, assetId, description, imageUrl, audioUrl) VALUES ('TA2', 'TS2', 'A2', 'Booth 102', '{BASE}/files/images/tours/ts2.png', NULL);
INSERT INTO tourStopAssets (serverId, tourStopId, assetId, description, imageUrl, audioUrl) VALUES ('TA3', 'TS3', 'A3', 'Booth 103', '{BASE}/files/images/tours/ts3.png', NULL);

-- Sponsor graphics, translations, strings, shell data
INSERT INTO sponsorGraphicSets (serverId, bias, isDefault, timestamp) VALUES ('SGS1', 1, 1, {TODAY} + 0);

INSERT INTO sponsorGraphics (serverId, sponsorGraphicsSetId, name, url) VALUES ('SG1', 'SGS1', 'sponsor', '{BASE}/files/images/sponsor-launch.png');
INSERT INTO sponsorGraphics (serverId, sponsorGraphicsSetId, name, url) VALUES ('SG2', 'SGS1', 'banner', '{BASE}/files/images/sponsor-banner.png');

INSERT INTO objectAttributes (serverId, objectType, objectId, name, locale, value, sortOrder, visible) VALUES ('OA1', 'event', 'E1', 'title', 'es', 'Conferencia inaugural: El futuro de la atención', 0, 1);
INSERT INTO objectAttributes (serverId, objectType, objectId, name, locale, value, sortOrder, visible) VALUES ('OA2', 'exhibitor', 'X1', 'theme_settings', NULL, '{"accent":"#CC3333"}', 0, 0);
INSERT INTO objectAttributes (serverId, objectType, objectId, name, locale, value, sortOrder, visible) VALUES ('OA3', 'exhibitor', 'X1', 'theme_block', NULL, '{"content":"<p>Visit us at booth 101 for a live demo.</p>"}', 0, 0);
INSERT INTO objectAttributes (serverId, objectType, objectId, name, locale, value, sortOrder, visible) VALUES ('OA4', 'exhibitor', 'X2', 'lead_survey_id', NULL, 'SV4', 0, 1);

INSERT INTO stringResources (serverId, language, name, value, showAbbreviation) VALUES ('SR1', 'en', 'Exhibitors', 'Exhibitors', 'iabevents');
INSERT INTO stringResources (serverId, language, name, value, showAbbreviation) VALUES ('SR2', 'en', 'People', 'Attendees', 'iabevents');
INSERT INTO stringResources (serverId, language, name, value, showAbbreviation) VALUES ('SR3', 'en', 'events', 'sessions', 'iabevents');
INSERT INTO stringResources (serverId, language, name, value, showAbbreviation) VALUES ('SR4', 'en', 'Events', 'Sessions', 'iabevents');
INSERT INTO stringResources (serverId, language, name, value, showAbbreviation) VALUES ('SR5', 'en', 'Category', 'Category', 'iabevents');
INSERT INTO stringResources (serverId, language, name, value, showAbbreviation) VALUES ('SR6', 'en', 'About This App', 'About This App', 'iabevents');
INSERT INTO stringResources (serverId, language, name, value, showAbbreviation) VALUES ('SR7', 'es', 'Exhibitors', 'Expositores', 'iabevents');
INSERT INTO stringResources (serverId, language, name, value, showAbbreviation) VALUES ('SR8', 'es', 'Events', 'Sesiones', 'iabevents');

INSERT INTO shellAlerts (serverId, title, description, date, created, updated, showAbbreviation, showOnAll, showOnAndroid, showOnIphone, showOnWeb, shouldPush, hasBeenPushed) VALUES ('SA1', 'Welcome', 'IAB Events is open in the app.', {NOW} - 3600, {NOW} - 3600, {NOW} - 3600, 'iabevents', 1, 1, 1, 1, 0, 0);

INSERT INTO shellScreens (serverId, name, title, type, content) VALUES ('SS1', 'about', 'About', 'html', '<p>IAB Events app.</p>');

INSERT INTO shellScreenResources (serverId, screenId, name, type, value) VALUES ('SSR1', 'SS1', 'logo', 'image', '{BASE}/files/images/exhibitors/acme.png');

INSERT INTO geofencedAlerts (serverId, placeId, title, description, approved, recurring) VALUES ('GA1', 'PL1', 'Welcome to the Exhibit Hall', 'Pick up a hunt card at the entrance.', 1, 0);

-- Screens: the dashboard (buttonGrid) and the html screens its buttons open
INSERT INTO screens (serverId, name, json, css) VALUES ('SC1', 'dashboard', '{"name": "dashboard", "title": "IAB Events", "version": 1, "leftButton": {"image": "settings_small.png"}, "rightButton": {"image": "sync.png"}, "css": "", "resources": {}, "content": [{"type": "buttonGrid", "content": [{"target": "events", "caption": "Sessions", "image": "{BASE}/files/icons/events.png"}, {"target": "whatsNow", "caption": "What''s On Now", "image": "{BASE}/files/icons/whatsnow.png"}, {"target": "entertainment", "caption": "Entertainment", "image": "{BASE}/files/icons/entertainment.png"}, {"target": "speakers", "caption": "Speakers", "image": "{BASE}/files/icons/speakers.png"}, {"target": "speakers?type=author", "caption": "Authors", "image": "{BASE}/files/icons/speakers-type-author.png"}, {"target": "exhibitors", "caption": "%%Exhibitors%%", "image": "{BASE}/files/icons/exhibitors.png"}, {"target": "exhibitorSearch", "caption": "Exhibitor Search", "image": "{BASE}/files/icons/exhibitorsearch.png"}, {"target": "products", "caption": "Products", "image": "{BASE}/files/icons/products.png"}, {"target": "places", "caption": "Maps", "image": "{BASE}/files/icons/places.png"}, {"target": "localPlaces", "caption": "Local Places", "image": "{BASE}/files/icons/localplaces.png"}, {"target": "people", "caption": "%%People%%", "image": "{BASE}/files/icons/people.png"}, {"target": "friends", "caption": "Friends", "image": "{BASE}/files/icons/friends.png"}, {"target": "messages", "caption": "Messages", "image": "{BASE}/files/icons/messages.png"}, {"target": "alerts", "caption": "Alerts", "image": "{BASE}/files/icons/alerts.png"}, {"target": "news", "caption": "News", "image": "{BASE}/files/icons/news.png"}, {"target": "twitter", "caption": "Twitter", "image": "{BASE}/files/icons/twitter.png"}, {"target": "social", "caption": "Social", "image": "{BASE}/files/icons/social.png"}, {"target": "abstracts", "caption": "Abstracts", "image": "{BASE}/files/icons/abstracts.png"}, {"target": "posters", "caption": "Posters", "image": "{BASE}/files/icons/posters.png"}, {"target": "documents", "caption": "Documents", "image": "{BASE}/files/icons/documents.png"}, {"target": "dailies", "caption": "Dailies", "image": "{BASE}/files/icons/dailies.png"}, {"target": "downloads", "caption": "Downloads", "image": "{BASE}/files/icons/downloads.png"}, {"target": "library", "caption": "Library", "image": "{BASE}/files/icons/library.png"}, {"target": "pressCenter", "caption": "Press Center", "image": "{BASE}/files/icons/presscenter.png"}, {"target": "premiumDocuments", "caption": "Premium Documents", "image": "{BASE}/files/icons/premiumdocuments.png"}, {"target": "videos", "caption": "Videos", "image": "{BASE}/files/icons/videos.png"}, {"target": "photos", "caption": "Photos", "image": "{BASE}/files/icons/photos.png"}, {"target": "guidedTours", "caption": "Guided Tours", "image": "{BASE}/files/icons/guidedtours.png"}, {"target": "hunt?hunt=H1", "caption": "Treasure Hunt", "image": "{BASE}/files/icons/hunt-hunt-h1.png"}, {"target": "survey?survey=SV3", "caption": "Show Survey", "image": "{BASE}/files/icons/survey-survey-sv3.png"}, {"target": "offers", "caption": "Special Offers", "image": "{BASE}/files/icons/offers.png"}, {"target": "search", "caption": "Search", "image": "{BASE}/files/icons/search.png"}, {"target": "globalNotes", "caption": "My Notes", "image": "{BASE}/files/icons/globalnotes.png"}, {"target": "barcodeScanner", "caption": "Scanner", "image": "{BASE}/files/icons/barcodescanner.png"}, {"target": "leads", "caption": "Leads", "image": "{BASE}/files/icons/leads.png"}, {"target": "leadCapture", "caption": "Lead Capture", "image": "{BASE}/files/icons/leadcapture.png"}, {"target": "profile", "caption": "My Profile", "image": "{BASE}/files/icons/profile.png"}, {"target": "registration", "caption": "Registration", "image": "{BASE}/files/icons/registration.png"}, {"target": "settings", "caption": "Settings", "image": "{BASE}/files/icons/settings.png"}, {"target": "sync", "caption": "Sync", "image": "{BASE}/files/icons/sync.png"}]}]}', NULL);
INSERT INTO screens (serverId, name, json, css) VALUES ('SC2', 'aboutApp', '{"name": "aboutApp", "title": "About This App", "version": 1, "content": [{"type": "html", "content": "<h2>About This App</h2><p>The IAB Events app: schedule, exhibitors, maps and more.</p>"}]}', NULL);
INSERT INTO screens (serverId, name, json, css) VALUES ('SC3', 'pressCenter', '{"name": "pressCenter", "title": "Press Center", "version": 1, "content": [{"type": "html", "content": "<h2>Press Center</h2><p><a href=\"{BASE}/files/press/acme-player-5.pdf\">Acme launches Player 5</a></p>"}]}', NULL);
INSERT INTO screens (serverId, name, json, css) VALUES ('SC4', 'settings', '{"name": "settings", "title": "Settings", "version": 1, "content": [{"type": "html", "content": "<h2>Settings</h2><p><a href=\"followme://profile\">My Profile</a></p><p><a href=\"followme://sync\">Sync now</a></p>"}]}', NULL);
INSERT INTO screens (serverId, name, json, css) VALUES ('SC5', 'registration', '{"name": "registration", "title": "Registration", "version": 1, "content": [{"type": "html", "content": "<h2>Registration</h2><p>Badges are at registration on level 1.</p><p><a href=\"{BASE}/files/pages/welcome.html\">Register online</a></p>"}]}', NULL);

-- One manifests row per table, at the show version the file was built with
INSERT INTO manifests (serverId, tableName, currentVersion) SELECT name, name, {VERSION} FROM sqlite_master WHERE type = 'table' AND name <> 'manifests';
