create table GuestEmail (
	guestEmailId LONG not null primary key,
	companyId LONG,
	groupId LONG,
	userId LONG,
	screenName VARCHAR(75) null,
	email VARCHAR(254) null,
	identityNumber VARCHAR(75) null,
	createDate DATE null
);

create table AuditTrail (
	auditTrailId LONG not null primary key,
	companyId LONG,
	userId LONG,
	className VARCHAR(75) null,
	classPK VARCHAR(75) null,
	action_ VARCHAR(75) null,
	createDate DATE null,
	content TEXT null
);

create table LoyaltyAccount (
	uuid_ VARCHAR(75) not null primary key,
	userId LONG,
	userName VARCHAR(75) null,
	email VARCHAR(254) null,
	phoneNumber VARCHAR(75) null,
	firstName VARCHAR(75) null,
	lastName VARCHAR(75) null,
	gender VARCHAR(75) null,
	dob DATE null,
	dobyear INTEGER,
	dobmonth INTEGER,
	dobday INTEGER,
	createDate DATE null
);
