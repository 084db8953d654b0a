/*
 * Stores the medication schedule in a local SQLite database named lantalor.db. It has four tables:
 * medications, treatments that point to them, the times of each treatment, and one dose row per
 * treatment, day and time. The helper reads active treatments and their times, creates a day's
 * dose rows from those times, marks a dose as taken, and dumps every table as JSON for the server
 * sync.
 */
package lantalor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banco local dos remédios: medicamentos, tratamentos, os horários de cada tratamento e as doses
 * de cada dia.
 */
public class BancoHelper extends SQLiteOpenHelper {

    /**
     * Sets the order of the keys in the sync JSON; each name must match a table created in
     * onCreate.
     */
    private static final String[] TABELAS = {"medicamento", "tratamento", "horario", "dose"};

    public BancoHelper(Context ctx) {
        super(ctx, "lantalor.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE medicamento (id INTEGER PRIMARY KEY AUTOINCREMENT, nome TEXT NOT NULL)");
        db.execSQL("CREATE TABLE tratamento (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "medicamento_id INTEGER NOT NULL REFERENCES medicamento(id), ativo INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE horario (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "tratamento_id INTEGER NOT NULL REFERENCES tratamento(id), hora TEXT NOT NULL)");
        // Uma linha por tratamento, dia ("yyyy-MM-dd") e hora ("HH:mm").
        db.execSQL("CREATE TABLE dose (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "tratamento_id INTEGER NOT NULL REFERENCES tratamento(id), dia TEXT NOT NULL, hora TEXT NOT NULL, "
                + "tomada INTEGER NOT NULL DEFAULT 0, UNIQUE (tratamento_id, dia, hora))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int antiga, int nova) {}

    /** Cursor com id e medicamento_id dos tratamentos ativos; quem chama fecha. */
    public Cursor listarTratamentosAtivos() {
        // Filtering on ativo = 1 leaves out any treatment stored with ativo 0; rows come back in
        // id order.
        return getReadableDatabase().query("tratamento", new String[]{"id", "medicamento_id"},
                "ativo = ?", new String[]{"1"}, null, null, "id");
    }

    public List<String> horariosDeTratamento(long tratamentoId) {
        List<String> horas = new ArrayList<>();
        // Times are stored as "HH:mm" text, so text order is also clock order, for example "08:00"
        // before "20:00"; a treatment with no times gives an empty list.
        try (Cursor c = getReadableDatabase().query("horario", new String[]{"hora"}, "tratamento_id = ?",
                new String[]{String.valueOf(tratamentoId)}, null, null, "hora")) {
            while (c.moveToNext()) horas.add(c.getString(0));
        }
        return horas;
    }

    /** Cria as doses do dia que faltam, uma por horário do tratamento. */
    public void garantirDosesDoDia(long tratamentoId, String dia) {
        SQLiteDatabase db = getWritableDatabase();
        for (String hora : horariosDeTratamento(tratamentoId)) {
            ContentValues v = new ContentValues();
            v.put("tratamento_id", tratamentoId);
            v.put("dia", dia);
            v.put("hora", hora);
            // The UNIQUE (tratamento_id, dia, hora) key plus CONFLICT_IGNORE makes repeat calls
            // harmless: an existing row, taken or not, is kept as it is, so two calls for the same
            // day still leave one row per time.
            db.insertWithOnConflict("dose", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public void marcarDoseTomada(long tratamentoId, String dia, String hora) {
        ContentValues v = new ContentValues();
        v.put("tomada", 1);
        // Only updates an existing row; if the dose for that day and time was never created,
        // nothing changes and no row is added.
        getWritableDatabase().update("dose", v, "tratamento_id = ? AND dia = ? AND hora = ?",
                new String[]{String.valueOf(tratamentoId), dia, hora});
    }

    /** Todas as tabelas, cada uma como uma lista de linhas, para o sync com o servidor. */
    public JSONObject estadoParaSync() {
        JSONObject estado = new JSONObject();
        try {
            for (String tabela : TABELAS) {
                JSONArray linhas = new JSONArray();
                try (Cursor c = getReadableDatabase().query(tabela, null, null, null, null, null, "id")) {
                    while (c.moveToNext()) {
                        JSONObject linha = new JSONObject();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            // Integer columns become JSON numbers and every other column goes
                            // through getString, so a dose row comes out as
                            // {"id":1,"tratamento_id":1,"dia":"yyyy-MM-dd","hora":"08:00","tomada":0}.
                            linha.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER
                                    ? (Object) c.getLong(i) : c.getString(i));
                        }
                        linhas.put(linha);
                    }
                }
                estado.put(tabela, linhas);
            }
        } catch (JSONException ignored) {}
        return estado;
    }
}
