/*
 * Builds the HTML for every page of the app as strings, plus the CSS and the script that each page
 * carries. The script turns clicks on elements with a data-action, submitted forms and the two
 * model/photo toggles into calls to `Android.event`. It replaces the whole document when the
 * answer carries an `html` string, and shows an alert when the answer carries an `error`. The
 * builders put every caller-supplied text into single-quoted attributes or element text through
 * [esc], so a quote or bracket in data cannot break the markup. Only [card] takes ready-made HTML.
 */
package mx.com.nornelia.comandera.shared

/**
 * HTML builders for the engine's pages. Every text and attribute value goes through [esc]; the
 * page's script sends actions to the JavaScript interface `Android.event(action, payloadJson)`.
 */
object Ui {

    /**
     * Header stays on top while scrolling. Tiles fill as many columns as fit at 150px minimum, or
     * 120px when compact. Photos are cropped to a fixed 120px height with object-fit, so tiles
     * line up whatever the image size.
     */
    private const val CSS = """
*{box-sizing:border-box}
body{margin:0;font-family:sans-serif;background:#f3f4f6;color:#1f2937}
header{position:sticky;top:0;z-index:1;background:#7c2d12;color:#fff;padding:8px 10px}
header h1{margin:0 0 4px;font-size:20px}
header .context{font-size:13px;opacity:.9;margin-bottom:6px}
header button{margin:0 6px 0 0;width:auto}
main{padding:10px}
h2{font-size:18px;margin:4px 0 8px}
.card{background:#fff;border-radius:10px;padding:12px;margin:0 0 10px;box-shadow:0 1px 3px rgba(0,0,0,.15)}
button{font-size:16px;padding:10px 14px;margin:4px 4px 4px 0;border:0;border-radius:8px;background:#c2410c;color:#fff}
button.secondary{background:#e5e7eb;color:#1f2937}
button:disabled{background:#d1d5db;color:#6b7280}
label{display:block;margin:6px 0;font-size:14px}
input,select{display:block;width:100%;font-size:16px;padding:8px;margin-top:2px;border:1px solid #9ca3af;border-radius:6px}
input[type=checkbox]{display:inline-block;width:auto;margin-right:6px}
form button[type=submit]{width:100%;margin-top:8px}
.note{margin:4px 0;color:#374151}
.tiles{display:grid;grid-template-columns:repeat(auto-fill,minmax(150px,1fr));gap:8px;margin:8px 0}
.tile{background:#fff;border-radius:10px;padding:8px;box-shadow:0 1px 3px rgba(0,0,0,.15)}
.tile h2{font-size:15px}
.tile button{width:100%}
.tiles.compact{grid-template-columns:repeat(auto-fill,minmax(120px,1fr))}
.mesas-grid .card{margin:0}
.photo{display:block;width:100%;height:120px;object-fit:cover;border-radius:8px}
.touch-tools{display:flex;flex-wrap:wrap;align-items:center;margin-bottom:6px}
.use-models,.sw{display:inline-flex;align-items:center;margin:4px 8px}
"""

    // Wrapped in a function so a page written over the previous one declares nothing twice.
    private const val SCRIPT = """
(function(){
  function send(action, payload){
    var r;
    try {
      r = JSON.parse(window.Android.event(action, payload));
    } catch (e) {
      alert(e && e.message ? e.message : String(e));
      return;
    }
    if (r && typeof r.html === 'string') {
      document.open();
      document.write(r.html);
      document.close();
    } else if (r && r.error !== undefined) {
      alert(r.error);
    }
  }
  document.addEventListener('click', function(e){
    var el = e.target.closest ? e.target.closest('[data-action]:not(form)') : null;
    if (!el || el.disabled) return;
    e.preventDefault();
    send(el.getAttribute('data-action'), el.getAttribute('data-payload') || '{}');
  });
  document.addEventListener('submit', function(e){
    var f = e.target;
    if (!f.matches || !f.matches('form[data-action]')) return;
    e.preventDefault();
    var data = {};
    for (var i = 0; i < f.elements.length; i++) {
      var c = f.elements[i];
      if (!c.name || c.disabled) continue;
      if (c.type === 'checkbox') data[c.name] = c.checked;
      else if (c.type === 'radio') { if (c.checked) data[c.name] = c.value; }
      else data[c.name] = c.value;
    }
    send(f.getAttribute('data-action'), JSON.stringify(data));
  });
  document.addEventListener('change', function(e){
    var t = e.target;
    if (!t.matches) return;
    if (t.matches('input[data-use-models]')) send('usarModelos', JSON.stringify({usar: t.checked}));
    else if (t.matches('input[data-use-photos]')) send('usarFotos', JSON.stringify({usar: t.checked}));
  });
})();
"""

    /** The whole document: header (title, context line when not empty, Atrás and Menú), body, style and script. */
    fun page(title: String, context: String, body: String): String =
        "<!DOCTYPE html><html lang='es'><head><meta charset='utf-8'>" +
            "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
            "<title>${esc(title)}</title><style>$CSS</style></head><body>" +
            "<header><h1>${esc(title)}</h1>" +
            (if (context.isEmpty()) "" else "<div class='context'>${esc(context)}</div>") +
            button("‹ Atrás", "atras", secondary = true) + button("Menú", "menu", secondary = true) +
            "</header><main>$body</main><script>$SCRIPT</script></body></html>"

    /**
     * The argument is inserted without escaping, so it must already be markup built by the other
     * helpers, such as the output of title, note or button.
     */
    fun card(html: String) = "<div class='card'>$html</div>"

    /**
     * The text is escaped, so a product name such as "a<b" shows literally instead of opening a
     * tag.
     */
    fun title(text: String) = "<h2>${esc(text)}</h2>"

    /** Escaped text whose line breaks are kept. */
    fun note(text: String) = "<p class='note'>${esc(text).replace("\r\n", "\n").replace("\n", "<br>")}</p>"

    /** A button that sends [action] with [payload] as JSON. */
    fun button(label: String, action: String, payload: Map<String, Any?> = emptyMap(), secondary: Boolean = false) =
        "<button type='button'${if (secondary) " class='secondary'" else ""} data-action='${esc(action)}' " +
            "data-payload='${esc(Json.stringify(payload))}'>${esc(label)}</button>"

    /** A form that sends its fields as an object (checkboxes as true/false) with [action]. */
    fun form(action: String, fields: String, submit: String = "Guardar") =
        "<form data-action='${esc(action)}'>$fields<button type='submit'>${esc(submit)}</button></form>"

    /**
     * The submit handler picks up hidden inputs because they have a name and are not disabled. A
     * value such as 3 therefore arrives in the form object as the string "3".
     */
    fun hidden(name: String, value: Any?) = "<input type='hidden' name='${esc(name)}' value='${esc(valor(value))}'>"

    /**
     * The browser only fires the submit event, and so only calls the script, once required fields
     * are filled and number fields hold a valid value.
     */
    fun input(name: String, label: String, value: Any? = "", type: String = "text", required: Boolean = false) =
        "<label>${esc(label)}<input type='${esc(type)}' name='${esc(name)}' value='${esc(valor(value))}'" +
            // Quantities may have decimals, which a number field refuses without step='any'.
            (if (type == "number") " step='any' inputmode='decimal'" else "") +
            (if (required) " required" else "") + "></label>"

    /** A drop-down of (value, label) options with [selected] chosen. */
    fun select(name: String, label: String, options: List<Pair<String, String>>, selected: String) =
        "<label>${esc(label)}<select name='${esc(name)}'>" + options.joinToString("") { (v, l) ->
            "<option value='${esc(v)}'${if (v == selected) " selected" else ""}>${esc(l)}</option>"
        } + "</select></label>"

    /** Escapes & < > " ' for text and attribute values. */
    fun esc(text: String): String {
        // The length is only a starting capacity; each entity replacement makes the result longer
        // than the input.
        val sb = StringBuilder(text.length)
        // Each character is replaced on its own, so an already produced "&amp;" is never escaped
        // twice. The single quote matters most, because all attributes here are single-quoted:
        // "a'b" becomes "a&#39;b" and stays inside a data-payload value.
        for (c in text) when (c) {
            '&' -> sb.append("&amp;")
            '<' -> sb.append("&lt;")
            '>' -> sb.append("&gt;")
            '"' -> sb.append("&quot;")
            '\'' -> sb.append("&#39;")
            else -> sb.append(c)
        }
        return sb.toString()
    }

    /**
     * null becomes an empty field instead of the text "null"; other values use toString(), so 2.5
     * shows as "2.5".
     */
    private fun valor(value: Any?) = when (value) {
        null -> ""
        is String -> value
        else -> value.toString()
    }
}
