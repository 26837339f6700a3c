-- Stand-in for the account server behind talk.google.com (its sign-in rules): Prosody's own
-- plain-text account store (as mod_auth_internal_plain keeps it), which also takes the full
-- address "user@<this host>" as the SASL PLAIN login name, as that server did and as the app
-- sends it. Prosody itself allows only the bare "user" there; here "@<this host>" is taken off
-- the name first, in the SASL check as in test_password and get_password.
-- Load with: authentication = "plain_fulljid" and plugin_paths naming this folder.

local usermanager = require "core.usermanager";
local new_sasl = require "util.sasl".new;
local encodings = require "util.encodings";
local saslprep = encodings.stringprep.saslprep;
local nodeprep = encodings.stringprep.nodeprep;
local secure_equals = require "util.hashes".equals;

local log = module._log;
local host = module.host;

local accounts = module:open_store("accounts");

-- "user@<this host>" -> "user"; any other name is left as it is.
local function strip_host(username)
	if type(username) == "string" then
		local node, domain = username:match("^(.*)@([^@]*)$");
		if node and domain:lower() == host:lower() then
			return node;
		end
	end
	return username;
end

local provider = {};

function provider.test_password(username, password)
	username = strip_host(username);
	log("debug", "test password for user '%s'", username);
	local credentials = accounts:get(username) or {};
	password = saslprep(password);
	if not password then
		return nil, "Password fails SASLprep.";
	end
	if credentials.password and secure_equals(password, saslprep(credentials.password)) then
		return true;
	end
	return nil, "Auth failed. Invalid username or password.";
end

function provider.get_password(username)
	username = strip_host(username);
	log("debug", "get_password for username '%s'", username);
	return (accounts:get(username) or {}).password;
end

function provider.set_password(username, password)
	password = saslprep(password);
	if not password then
		return nil, "Password fails SASLprep.";
	end
	local account = accounts:get(username);
	if account then
		account.password = password;
		return accounts:set(username, account);
	end
	return nil, "Account not available.";
end

function provider.user_exists(username)
	if not accounts:get(username) then
		return nil, "Auth failed. Invalid username";
	end
	return true;
end

function provider.users()
	return accounts:users();
end

function provider.create_user(username, password)
	password = saslprep(password);
	if not password then
		return nil, "Password fails SASLprep.";
	end
	return accounts:set(username, {password = password});
end

function provider.delete_user(username)
	return accounts:set(username, nil);
end

function provider.get_sasl_handler()
	local profile = {
		-- the SASL layer preps the login name with this; the session's user is the result
		nodeprep = function(username)
			return nodeprep(strip_host(username));
		end;
		plain = function(_, username, realm)
			local password = usermanager.get_password(username, realm);
			if not password then
				return "", nil;
			end
			return password, true;
		end;
	};
	return new_sasl(host, profile);
end

module:provides("auth", provider);
