-- SQLite schema read and written by db/DBController.java. DBController never creates the
-- database file: it is created from this script when absent, then seeded with DBController.main.
-- Inserts are positional, so the column order of each table matters.
CREATE TABLE groups (groupname TEXT PRIMARY KEY);
CREATE TABLE users (username TEXT PRIMARY KEY, groupname TEXT, password BLOB, salt BLOB);
CREATE TABLE applications (name TEXT, image TEXT, url TEXT, storageUser TEXT, path TEXT,
  executable TEXT, compss BOOLEAN, username TEXT, public BOOLEAN, wall INTEGER, disksize REAL,
  cores INTEGER, memory REAL, maxvms INTEGER, minvms INTEGER, description TEXT);
CREATE TABLE arguments (name TEXT, def TEXT, prefix TEXT, optional BOOLEAN, application TEXT,
  position INTEGER, username TEXT, input BOOLEAN);
CREATE TABLE storage (url TEXT, storageUser TEXT, password TEXT, info TEXT, target BOOLEAN,
  username TEXT);
CREATE TABLE context_vars (k TEXT, value TEXT, username TEXT);
CREATE TABLE jobs (id TEXT, username TEXT, application TEXT, status BLOB, type TEXT, jsdl TEXT,
  monitor TEXT, needs BLOB, submitdate TEXT, startdate TEXT, finishdate TEXT, starttime INTEGER,
  finishtime INTEGER, elapsedtime INTEGER, project TEXT, resources TEXT, workingdir TEXT,
  errormsg TEXT, hostname TEXT, tmpdir TEXT, wallreached BOOLEAN);
CREATE TABLE accounting (jobid TEXT, username TEXT, application TEXT, type TEXT, status BLOB,
  requirements BLOB, numinputs INTEGER, numoutputs INTEGER, datain INTEGER, dataout INTEGER,
  price REAL, submitdate TEXT, startdate TEXT, finishdate TEXT, duration INTEGER);
