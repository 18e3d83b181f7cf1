INSERT OR IGNORE INTO bless (id, book, chapter, verse, sent) VALUES (1, 10, 1, '1', 0);
INSERT OR IGNORE INTO bless (id, book, chapter, verse, sent) VALUES (2, 230, 23, '1', 0);
INSERT OR IGNORE INTO bless (id, book, chapter, verse, sent) VALUES (3, 500, 1, '1', 0);
INSERT OR IGNORE INTO bless (id, book, chapter, verse, sent) VALUES (4, 500, 3, '3', 0);
