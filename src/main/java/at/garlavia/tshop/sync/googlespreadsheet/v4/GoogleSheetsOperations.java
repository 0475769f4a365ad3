/*
 * Static helpers that call the Google Sheets v4 REST API over HttpURLConnection with a bearer
 * access token. They create a spreadsheet, add a tab, append rows, read a cell range and write one
 * product's stock quantity. Every method builds its URL from the tshop.sheets.url system property,
 * which defaults to the public Sheets host, and routes each connection step through Callback.
 * Exceptions never reach the caller: they are logged through Monitoring and returned as false or
 * null. The methods share no state, so callers must order them, for example adding a tab before
 * appending to it.
 */
package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.util.Log;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Product;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleSheetsOperations {
    /**
     * Posts a new spreadsheet titled with spreadsheetName. Returns true only for status 200 with a
     * body that parses as a JSON object; any other status, a parse failure or an I/O exception
     * gives false.
     */
    public static boolean createSpreadSheet(String clientId, String accessToken, String spreadsheetName) {
        try {
            String charset = "utf-8";
            // Setting the tshop.sheets.url system property sends every request in this class to
            // another base address, with the API path appended unchanged.
            URL url = new URL(System.getProperty("tshop.sheets.url", "https://sheets.googleapis.com") + "/v4/spreadsheets");
            // JSONObject.quote escapes quotes and backslashes in the name, so a title such as My
            // "Shop" stays inside the JSON string instead of ending it.
            String data = "{ \"properties\": { \"title\": " + JSONObject.quote(spreadsheetName) + " } }";
            URLConnection connection = url.openConnection();
            Callback.openConnection(connection);
            String httpMethod = "POST";
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod(httpMethod);
            httpConnection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
            httpConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            httpConnection.setDoOutput(true);
            // In fixed-length streaming mode the declared length must equal the bytes written
            // below; both come from data.getBytes(), so they match.
            httpConnection.setFixedLengthStreamingMode(data.getBytes().length);
            httpConnection.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
            OutputStream out = new BufferedOutputStream(Callback.getOutputStream(httpConnection));
            out.write(data.getBytes());
            out.flush();
            out.close();
            // Reading the response code completes the request. Only exactly 200 counts as success,
            // so any other 2xx code takes the failure branch.
            int HttpResult = Callback.getResponseCode(httpConnection);
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                // The whole success body is drained before it is parsed.
                BufferedInputStream in = new BufferedInputStream(Callback.getInputStream(httpConnection));
                StringBuffer response = new StringBuffer();
                int nextChar = in.read();
                while ( nextChar != -1 ) {
                    response.append((char)nextChar);
                    nextChar = in.read();
                }
                in.close();
                try {
                    // Parsing only checks that the reply is a JSON object; none of its fields is
                    // used.
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    return true;
                }
                catch (Exception e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
            } else {
                // A 401 is only logged here. Refreshing the token and retrying is up to the
                // caller, as InvoiceSync does when a step returns false.
                if (HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.e("TabShop", "Google API 401 Unauthorized - token expired");
                }
                // The error body is drained and then dropped; only the false result reaches the
                // caller.
                BufferedInputStream in = new BufferedInputStream(Callback.getErrorStream(httpConnection));
                StringBuffer response = new StringBuffer();
                int nextChar = in.read();
                while ( nextChar != -1 ) {
                    response.append((char)nextChar);
                    nextChar = in.read();
                }
                in.close();
                return false;
            }
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
        // Reached after a logged exception, or after a 200 reply that did not parse as JSON.
        return false;
    }

    /**
     * Adds one tab named sheetName through batchUpdate with a single addSheet request. True needs
     * status 200 and a reply with replies[0].addSheet.properties.sheetId present; the id itself is
     * not returned.
     */
    public static boolean createSheet(String clientId, String accessToken, String spreadsheetId, String sheetName) {
        try {
            String charset = "utf-8";
            URL url = new URL(System.getProperty("tshop.sheets.url", "https://sheets.googleapis.com") + "/v4/spreadsheets/"+spreadsheetId+":batchUpdate");
            // The tab title is escaped with JSONObject.quote, like the spreadsheet title.
            String data = "{ \"requests\": [ { \"addSheet\": { \"properties\": { \"title\": " + JSONObject.quote(sheetName) + " } } } ] }";
            URLConnection connection = url.openConnection();
            Callback.openConnection(connection);
            String httpMethod = "POST";
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod(httpMethod);
            httpConnection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
            httpConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            httpConnection.setDoOutput(true);
            httpConnection.setFixedLengthStreamingMode(data.getBytes().length);
            httpConnection.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
            OutputStream out = new BufferedOutputStream(Callback.getOutputStream(httpConnection));
            out.write(data.getBytes());
            out.flush();
            out.close();
            int HttpResult = Callback.getResponseCode(httpConnection);
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedInputStream in = new BufferedInputStream(Callback.getInputStream(httpConnection));
                StringBuffer response = new StringBuffer();
                int nextChar = in.read();
                while ( nextChar != -1 ) {
                    response.append((char)nextChar);
                    nextChar = in.read();
                }
                in.close();
                try {
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // If any key along this path is missing, the exception is logged and the
                    // method falls through to false.
                    String sheetId = jsonResponse.getJSONArray("replies").getJSONObject(0).getJSONObject("addSheet").getJSONObject("properties").getString("sheetId");
                    return true;
                }
                catch (Exception e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
            } else {
                if (HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.e("TabShop", "Google API 401 Unauthorized - token expired");
                }
                BufferedInputStream in = new BufferedInputStream(Callback.getErrorStream(httpConnection));
                StringBuffer response = new StringBuffer();
                int nextChar = in.read();
                while ( nextChar != -1 ) {
                    response.append((char)nextChar);
                    nextChar = in.read();
                }
                in.close();
                return false;
            }
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
        return false;
    }

    /**
     * Appends the caller's body after the last row of the sheetName table. The body must already
     * be a complete JSON value range such as {"majorDimension":"ROWS","values":[[...]]}, because
     * it is sent unchanged.
     */
    public static boolean appendRowToSheet(String clientId, String accessToken, String spreadsheetId, String sheetName, String row) {
        try {
            String charset = "utf-8";
            // sheetName goes into the path as given and serves as the A1 range, for example stock.
            // USER_ENTERED has the sheet parse values as if typed, so "5.99" is stored as a
            // number.
            URL url = new URL(System.getProperty("tshop.sheets.url", "https://sheets.googleapis.com") + "/v4/spreadsheets/"+spreadsheetId+"/values/"+sheetName+":append?valueInputOption=USER_ENTERED");
            String data = row;
            URLConnection connection = url.openConnection();
            Callback.openConnection(connection);
            String httpMethod = "POST";
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod(httpMethod);
            httpConnection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
            httpConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            httpConnection.setDoOutput(true);
            httpConnection.setFixedLengthStreamingMode(data.getBytes().length);
            httpConnection.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
            OutputStream out = new BufferedOutputStream(Callback.getOutputStream(httpConnection));
            out.write(data.getBytes());
            out.flush();
            out.close();
            int HttpResult = Callback.getResponseCode(httpConnection);
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedInputStream in = new BufferedInputStream(Callback.getInputStream(httpConnection));
                StringBuffer response = new StringBuffer();
                int nextChar = in.read();
                while ( nextChar != -1 ) {
                    response.append((char)nextChar);
                    nextChar = in.read();
                }
                in.close();
                // Success needs only status 200; the reply body is read but not parsed.
                return true;
            } else {
                if (HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.e("TabShop", "Google API 401 Unauthorized - token expired");
                }
                BufferedInputStream in = new BufferedInputStream(Callback.getErrorStream(httpConnection));
                StringBuffer response = new StringBuffer();
                int nextChar = in.read();
                while ( nextChar != -1 ) {
                    response.append((char)nextChar);
                    nextChar = in.read();
                }
                in.close();
                return false;
            }
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
        }
        return false;
    }

    /**
     * Reads a range row by row and returns its values array. It returns an empty array when the
     * range has no values, and null on an error status or any exception, so callers can tell an
     * empty but readable sheet from a failed read.
     */
    public static JSONArray retrieveCellData(String clientId, String accessToken, String spreadsheetId, String cellRange) {
        try {
            String charset = "utf-8";
            URL url = new URL(System.getProperty("tshop.sheets.url", "https://sheets.googleapis.com") + "/v4/spreadsheets/"+spreadsheetId+"/values/"+cellRange+"?majorDimension=ROWS");
            URLConnection connection = url.openConnection();
            Callback.openConnection(connection);
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            BufferedReader in;

            int HttpResult =  Callback.getResponseCode(httpConnection);
            // Codes above 200 are treated as errors and read from the error stream; codes up to
            // 200 are read from the normal stream.
            if (HttpResult > HttpURLConnection.HTTP_OK) {
                if (HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.e("TabShop", "Google API 401 Unauthorized - token expired");
                }
                in = new BufferedReader(new InputStreamReader(Callback.getErrorStream(httpConnection), charset));
            } else {
                in = new BufferedReader(new InputStreamReader(Callback.getInputStream(httpConnection), charset));
            }

            StringBuffer response = new StringBuffer();
            int nextChar = in.read();
            while ( nextChar != -1 ) {
                response.append((char)nextChar);
                nextChar = in.read();
            }
            in.close();
            if (HttpResult > HttpURLConnection.HTTP_OK) {
                try {
                    // The error body is parsed only so that a non-JSON body gets logged; null is
                    // returned either way.
                    JSONObject rows = new JSONObject(response.toString()); //Convert the String response to a JSON Object
                } catch (Exception e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
                return null;
            } else {
                JSONObject rows = new JSONObject(response.toString()); //Convert the String response to a JSON Object
                // The API leaves out values for an empty range, so a missing key maps to an empty
                // array rather than null.
                if (rows.has("values")) {
                    return rows.getJSONArray("values");
                }
                return new JSONArray(); //No rows
            }
        } catch (Exception e) {
            Monitoring.getInstance().logExceptionFile(e);
            return null;
        }
    }

    /**
     * Overwrites the stock cell of the product's row in the stock tab with product.getStockQty().
     * It reads the whole stock range and looks for a row whose first column equals product.getId()
     * as a string, then sends one PUT for the first match. Returns true only when that PUT gets
     * 200. Returns false when no row matches, the read fails or anything throws.
     */
    public static boolean updateStockQuantity(String accessToken, String spreadsheetId, Product product) {
        try {
            String charset = "utf-8";
            URL url = new URL(System.getProperty("tshop.sheets.url", "https://sheets.googleapis.com") + "/v4/spreadsheets/"+spreadsheetId+"/values/stock?majorDimension=ROWS");
            URLConnection connection = url.openConnection();
            Callback.openConnection(connection);
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            BufferedReader in;

            int HttpResult =  Callback.getResponseCode(httpConnection);
            // A failed read is drained and parsed like in retrieveCellData, and the method returns
            // false without writing.
            if (HttpResult > HttpURLConnection.HTTP_OK) {
                if (HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.e("TabShop", "Google API 401 Unauthorized - token expired");
                }
                in = new BufferedReader(new InputStreamReader(Callback.getErrorStream(httpConnection), charset));
            } else {
                in = new BufferedReader(new InputStreamReader(Callback.getInputStream(httpConnection), charset));
            }

            StringBuffer response = new StringBuffer();
            int nextChar = in.read();
            while ( nextChar != -1 ) {
                response.append((char)nextChar);
                nextChar = in.read();
            }
            in.close();
            if (HttpResult > HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject rows = new JSONObject(response.toString()); //Convert the String response to a JSON Object
                } catch (Exception e) {
                    Monitoring.getInstance().logExceptionFile(e);
                }
                return false;
            } else {
                JSONObject rows = new JSONObject(response.toString()); //Convert the String response to a JSON Object
                if (rows.has("values")) {
                    JSONArray values = rows.getJSONArray("values");
                    // Index i is 0-based while sheet rows are 1-based, and the header occupies row
                    // 1. So values[0] is row 1, and a product found at i = 2 sits in row 3.
                    for (int i = 0; i < values.length(); i++) {
                        JSONArray row = values.getJSONArray(i);
                        // optString does not throw for a row without a first cell, so such rows
                        // simply fail the comparison.
                        String id = row.optString(0);
                        if (id.equals(product.getId())) {
                            // G is the seventh column. It holds stockqty in the header that
                            // InitializeSpreadsheetTask writes: id, title, description, price,
                            // costprice, taxid, stockqty.
                            String stockCol = "G";
                            // For a match at i = 2 this builds the range stock!G3.
                            String updateUrl = System.getProperty("tshop.sheets.url", "https://sheets.googleapis.com") + "/v4/spreadsheets/" + spreadsheetId + "/values/stock!" + stockCol + (i + 1) + "?valueInputOption=USER_ENTERED";
                            String charsetPut = "utf-8";
                            URL urlPut = new URL(updateUrl);
                            // The quantity is sent as a one-cell two-dimensional array; with
                            // USER_ENTERED a numeric string is stored as a number.
                            String dataPut = "{\"values\": [[\"" + product.getStockQty() + "\"]]}";
                            URLConnection connectionPut = urlPut.openConnection();
                            Callback.openConnection(connectionPut);
                            HttpURLConnection httpConnectionPut = (HttpURLConnection) connectionPut;
                            httpConnectionPut.setRequestMethod("PUT");
                            httpConnectionPut.setRequestProperty("Content-Type", "application/json; charset=" + charsetPut);
                            httpConnectionPut.setRequestProperty("Authorization", "Bearer " + accessToken);
                            httpConnectionPut.setDoOutput(true);
                            httpConnectionPut.setFixedLengthStreamingMode(dataPut.getBytes().length);
                            httpConnectionPut.setRequestProperty("Content-Length", String.valueOf(dataPut.getBytes().length));
                            OutputStream outPut = new BufferedOutputStream(Callback.getOutputStream(httpConnectionPut));
                            outPut.write(dataPut.getBytes());
                            outPut.flush();
                            outPut.close();
                            int HttpResultPut = Callback.getResponseCode(httpConnectionPut);
                            if (HttpResultPut == HttpURLConnection.HTTP_OK) {
                                // Returns at the first matching row, so a duplicate id further
                                // down is never updated.
                                return true;
                            } else {
                                if (HttpResultPut == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    Log.e("TabShop", "Google API 401 Unauthorized - token expired");
                                }
                                BufferedInputStream inPut = new BufferedInputStream(Callback.getErrorStream(httpConnectionPut));
                                StringBuffer responsePut = new StringBuffer();
                                int nextCharPut = inPut.read();
                                while ( nextCharPut != -1 ) {
                                    responsePut.append((char)nextCharPut);
                                    nextCharPut = inPut.read();
                                }
                                inPut.close();
                                return false;
                            }
                        }
                    }
                }
                // Reached when no row matched the product id or when the stock tab has no values.
                return false;
            }
        } catch (Exception e) {
            // Covers failures of both the initial read and the PUT, including a reply that is not
            // JSON.
            Monitoring.getInstance().logExceptionFile(e);
            return false;
        }
    }

}
