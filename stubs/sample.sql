-- Rows to try the app with. Bilal's, Hina's and Zara's numbers are too short or not numbers: the app
-- marks them Status 4. Usman's message is long enough to go in three parts.
INSERT INTO SMS_Queue (ID, RecipientName, PhoneNo, Message, Status) VALUES
(1, 'Ali', '+923001234567', 'Your fee is due on Monday.', 1),
(2, 'Sara', '03007654321', 'The school is closed tomorrow.', 1),
(3, 'Bilal', '123', 'Results are out.', 1),
(4, 'Hina', 'none', 'Results are out.', 1),
(5, 'Omar', '03001112223', 'Welcome back.', 2),
(6, 'Zara', NULL, 'Results are out.', 1),
(7, 'Usman', '03004445556', 'Dear parents, the annual sports day will be held next Saturday at the main ground. Students should come in their house colours by eight in the morning. Parents are welcome to watch the events, and refreshments will be served after the prize giving. Please send a signed consent form with your child before Wednesday so that we can plan the teams.', 1)
GO
