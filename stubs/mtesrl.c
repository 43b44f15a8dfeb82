/* Stand-in of the exchange's native client library mtesrl: an in-process exchange with no network. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { int DataLen; char Data[1]; } MTEMSG;
enum { NOTCONNECTED = -1, BADUSER = -2, NOTABLE = -3, NOHANDLE = -4, REFUSED = -5 };
static char *errors[] = { "OK", "Not connected", "Wrong user or password", "Unknown table", "Unknown table handle",
		"Transaction refused" };
#define BOOK "SECBOARD 4 SECCODE 12 BUYSELL 1 PRICE 9 QUANTITY 10 ACTIVATIONTIME 6"
static struct { char *name; int attributes; char *in, *out; } tables[] = {
	{ "TESYSTIME", 1, "", "TIME 6 DATE 8" },
	{ "BOARDS", 0, "", "BOARDID 4" },
	{ "ORDERBOOK", 1, "SECBOARD 4 SECCODE 12", BOOK },
	{ "EXT_ORDERBOOK", 1, "SECBOARD 4 SECCODE 12 DEPTH 2", BOOK } };
static char book[1000][43] = { "TQBRSBER        B0003010000000000010100000", "TQBRSBER        B0003005000000000025100000",
	"TQBRSBER        S0003020000000000015100000", "EQOBRU000A0JUL18B0001015000000000003100000",
	"EQOBRU000A0JUL18S0001020000000000007100000" };
static int orders = 5, connected, handles, tableOf[1000], added[1000][2], nadded, used = 4, rows;
static char iface[64], boards[256], params[1000][32], buf[1 << 20];
/* Returns code from a call on a connection that isn't open. */
#define CHECK(code) if (idx || !connected) return code

static void num(int v) {
	memcpy(buf + used, &v, 4);
	used += 4;
}

static void str(char *s) {
	num(strlen(s));
	memcpy(buf + used, s, strlen(s));
	used += strlen(s);
}

static void fields(char *s) {
	char name[32];
	int size, n, at = used, count = 0;
	for (num(0); sscanf(s, "%31s %d%n", name, &size, &n) == 2; s += n, count++) {
		str(name);
		num(size);
	}
	memcpy(buf + at, &count, 4);
}

static void row(char *s) {
	str(s);
	rows++;
}

static char *now(char *format) {
	static char s[16];
	time_t t = time(0);
	strftime(s, sizeof s, format, localtime(&t));
	return s;
}

char *MTEErrorMsgEx(int code, char *language) {
	return code <= 0 && code >= REFUSED ? errors[-code] : "Unknown error code";
}

/* Ends the message in buf; on failure it holds the error text. */
static int done(MTEMSG **msg, int code) {
	if (code < 0)
		used = 4 + sprintf(buf + 4, "%s", MTEErrorMsgEx(code, ""));
	*(int *)buf = used - 4;
	*msg = (MTEMSG *)buf;
	used = 4;
	return code;
}

static void data(int h, int ref) {
	int t = tableOf[h], at, i, side[2] = { 0, 0 }, depth = t == 3 ? atoi(params[h] + 16) : 1000;
	char board[8] = "", list[256], *b;
	num(ref);
	at = used;
	num(rows = 0);
	if (t == 0)
		row(now("%H%M%S%Y%m%d"));
	strcpy(list, boards);
	for (b = strtok(list, ","); t == 1 && b; b = strtok(NULL, ","))
		row(b);
	for (i = 0; t > 1 && i < orders; i++)
		if (!strncmp(book[i], params[h], 16) && strstr(boards, strncpy(board, book[i], 4))
				&& side[book[i][16] == 'S']++ < depth)
			row(book[i]);
	memcpy(buf + at, &rows, 4);
}

int MTEConnect(char *p, char *errMsg) {
	char *user = strstr(p, "USERID="), *interface = strstr(p, "INTERFACE=");
	if (!user || strchr("\r\n", user[7]))
		return strcpy(errMsg, errors[-BADUSER]), BADUSER;
	if (interface)
		sscanf(interface + 10, "%63[^\r\n]", iface);
	connected = 1;
	return 0;
}

int MTESelectBoards(int idx, char *b, char *resultMsg) {
	CHECK(NOTCONNECTED);
	snprintf(boards, sizeof boards, "%s", b);
	strcpy(resultMsg, errors[0]);
	return 0;
}

int MTEGetServInfo(int idx, char **info, int *len) {
	CHECK(NOTCONNECTED);
	*len = strlen(*info = iface);
	return 0;
}

char *MTEGetVersion(void) {
	return "mtesrl stand-in 1.0";
}

int MTEConnectionStatus(int idx) {
	CHECK(NOTCONNECTED);
	return 0;
}

int MTEStructureEx(int idx, int version, MTEMSG **msg) {
	int t;
	CHECK(done(msg, NOTCONNECTED));
	str(iface);
	num(1);
	str("BUYSELL");
	str("Buy or sell: B, S");
	num(4);
	for (t = 0; t < 4; t++) {
		str(tables[t].name);
		num(tables[t].attributes);
		fields(tables[t].in);
		fields(tables[t].out);
	}
	return done(msg, 0);
}

/* ORDER: BUYSELL 1, flag 1, SECBOARD 4, SECCODE 12, PRICE 9, QUANTITY 10 */
int MTEExecTrans(int idx, char *name, char *p, char *resultMsg) {
	CHECK(NOTCONNECTED);
	if (strcmp(name, "ORDER") || strlen(p) < 37 || !strchr("BS", *p))
		return strcpy(resultMsg, errors[-REFUSED]), REFUSED;
	sprintf(book[orders], "%.16s%c%.19s%s", p + 2, *p, p + 18, now("%H%M%S"));
	sprintf(resultMsg, "Order %d accepted", ++orders);
	return 0;
}

int MTEOpenTable(int idx, char *name, char *p, int complete, MTEMSG **msg) {
	int t = 3;
	CHECK(done(msg, NOTCONNECTED));
	while (t >= 0 && strcmp(tables[t].name, name))
		t--;
	if (t < 0)
		return done(msg, NOTABLE);
	tableOf[handles] = t;
	snprintf(params[handles], 32, "%s", p);
	num(1);
	data(handles, handles);
	return done(msg, handles++);
}

int MTEAddTable(int idx, int handle, int ref) {
	CHECK(NOTCONNECTED);
	if (handle < 0 || handle >= handles)
		return NOHANDLE;
	added[nadded][0] = handle;
	added[nadded++][1] = ref;
	return 0;
}

int MTERefresh(int idx, MTEMSG **msg) {
	int i;
	CHECK(done(msg, NOTCONNECTED));
	num(nadded);
	for (i = 0; i < nadded; i++)
		data(added[i][0], added[i][1]);
	nadded = 0;
	return done(msg, 0);
}
