-- Stand-in for the point-of-sale desktop program that prints kitchen tickets (comandas).
-- It acts as the register's chat account (option comanda_impresora_usuario, default "caja1", i.e.
-- caja1@servidor.example): every chat message to that account whose body is
--   #ec-comanda-directa:{json}
-- is answered to the sender (full JID) with
--   #ec-comanda-respuesta:{"id":<request id>,"ok":true,"mensaje":"Comanda impresa en la caja <caja> (mesa <mesa>)."}
-- Nothing is printed.
local st = require "util.stanza";
local json = require "util.json";
local jid = require "util.jid";
local id = require "util.id";

local usuario = module:get_option_string("comanda_impresora_usuario", "caja1");
local cuenta = usuario .. "@" .. module.host;
local prefijo, respuesta = "#ec-comanda-directa:", "#ec-comanda-respuesta:";

local function texto(v)
	if type(v) == "number" and math.tointeger(v) then return tostring(math.tointeger(v)); end
	if v == nil or v == json.null then return "?"; end
	return tostring(v);
end

local function atender(event)
	local stanza = event.stanza;
	if jid.bare(stanza.attr.to) ~= cuenta then return; end
	local body = stanza:get_child_text("body");
	if not body or body:sub(1, #prefijo) ~= prefijo then return; end
	local pedido = json.decode(body:sub(#prefijo + 1));
	local salida;
	if type(pedido) == "table" then
		salida = { id = pedido.id, ok = true,
			mensaje = "Comanda impresa en la caja " .. texto(pedido.caja) .. " (mesa " .. texto(pedido.mesa) .. ")." };
	else
		salida = { id = json.null, ok = false, mensaje = "Solicitud inválida." };
	end
	module:log("info", "Comanda de %s: %s", tostring(stanza.attr.from), salida.mensaje);
	module:send(st.message({ from = cuenta, to = stanza.attr.from, type = "chat", id = id.medium() })
		:tag("body"):text(respuesta .. json.encode(salida)):up());
	return true;
end

module:hook("message/bare", atender, 10);
module:hook("message/full", atender, 10);
