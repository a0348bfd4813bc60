-- The SMS queue that the app reads. Status: 1 in queue, 3 sending, 2 sent, 4 invalid number.
CREATE TABLE SMS_Queue (
    ID int PRIMARY KEY,
    RecipientName nvarchar(100),
    PhoneNo nvarchar(20),
    Message nvarchar(4000),
    Status int
)
GO
CREATE VIEW SMS_Queue_View AS
SELECT ID, RecipientName, PhoneNo, Message, Status FROM SMS_Queue
GO
-- One row: SMS sent per round (a minute), per day, and the seconds between two SMS
CREATE TABLE SMS_Limits (
    PerMinutesSMS int,
    PerDaySMS int,
    PerSmsDelay int
)
GO
INSERT INTO SMS_Limits (PerMinutesSMS, PerDaySMS, PerSmsDelay) VALUES (10, 450, 5)
GO
