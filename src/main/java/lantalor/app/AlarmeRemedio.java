/*
 * Schedules and cancels exact wake-up alarms for one treatment at one time of day; each alarm is a
 * broadcast to AlarmeReceiver with action "lantalor.app.ALARME_REMEDIO" and the extras below.
 * agendar sets the next occurrence of hora, agendarRetorno sets a follow-up thirty minutes from
 * now with retorno true, and cancelar removes both. Alarms are told apart only by the request code
 * from reqCode, and the follow-up uses that code plus one, so scheduling the same treatment and
 * time again replaces the earlier alarm. Each public method swallows every exception, so callers
 * get no signal when nothing was scheduled.
 */
package lantalor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

public class AlarmeRemedio {

    /**
     * AlarmeReceiver reads these same key strings, so a changed value must change there as well.
     */
    public static final String EXTRA_TIPO = "tipo";
    public static final String EXTRA_TRATAMENTO_ID = "tratamento_id";
    public static final String EXTRA_HORA = "hora";
    public static final String EXTRA_NOME_REMEDIO = "nome_remedio";
    public static final String EXTRA_ESTA_RETORNO = "retorno";

    private static final int REQ_BASE = 9000;

    /**
     * The request code is 9000 + ((id mod 1000) * 10000 + hora's digits as a number) * 2; id 1234
     * at "08:30" gives 9000 + (2340000 + 830) * 2 = 4690660. An unparsable hora adds nothing. The
     * codes are even, so a follow-up's code + 1 is no other alarm's.
     */
    private static int reqCode(long tratamentoId, String hora) {
        int base = (int) (tratamentoId % 1000) * 10000;
        try { base += Integer.parseInt(hora.replace(":", "")); } catch (Exception ignored) {}
        return REQ_BASE + base * 2;
    }

    public static void agendar(Context ctx, long tratamentoId, String hora, String nomeRemedio) {
        try {
            // A hora that cannot be parsed leaves the calendar at the current moment, so the alarm
            // fires right away.
            Calendar cal = proximoHorario(hora);

            Intent i = new Intent(ctx, AlarmeReceiver.class);
            i.setAction("lantalor.app.ALARME_REMEDIO");
            i.putExtra(EXTRA_TIPO, "remedio");
            i.putExtra(EXTRA_TRATAMENTO_ID, tratamentoId);
            i.putExtra(EXTRA_HORA, hora);
            i.putExtra(EXTRA_NOME_REMEDIO, nomeRemedio);
            i.putExtra(EXTRA_ESTA_RETORNO, false);

            PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode(tratamentoId, hora), i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            // The alarm fires once, even in Doze; nothing here sets the following day's dose.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } catch (Exception ignored) {}
    }

    public static void agendarRetorno(Context ctx, long tratamentoId, String hora, String nomeRemedio) {
        try {
            // The follow-up time comes from now, not from hora; hora only feeds the request code
            // and the extra.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 30);

            Intent i = new Intent(ctx, AlarmeReceiver.class);
            i.setAction("lantalor.app.ALARME_REMEDIO");
            i.putExtra(EXTRA_TIPO, "remedio");
            i.putExtra(EXTRA_TRATAMENTO_ID, tratamentoId);
            i.putExtra(EXTRA_HORA, hora);
            i.putExtra(EXTRA_NOME_REMEDIO, nomeRemedio);
            i.putExtra(EXTRA_ESTA_RETORNO, true);

            // Code + 1 keeps the follow-up from replacing the main alarm, while a second follow-up
            // for the same treatment and time replaces the first.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode(tratamentoId, hora) + 1, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } catch (Exception ignored) {}
    }

    public static void cancelar(Context ctx, long tratamentoId, String hora) {
        try {
            Intent i = new Intent(ctx, AlarmeReceiver.class);
            i.setAction("lantalor.app.ALARME_REMEDIO");
            // Matching ignores extras, so the action, receiver and request code are enough;
            // NO_CREATE returns null when nothing is pending. The follow-up at code + 1 goes too.
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            for (int rc = reqCode(tratamentoId, hora), fim = rc + 1; rc <= fim; rc++) {
                PendingIntent pi = PendingIntent.getBroadcast(ctx, rc, i,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi == null) continue;
                if (am != null) am.cancel(pi);
                // Cancelling the PendingIntent as well means a later NO_CREATE lookup no longer
                // finds it.
                pi.cancel();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds today at hh:mm:00.000 and moves it one day ahead when that is not after now; at
     * 09:00, "08:30" gives tomorrow 08:30 and "09:15" gives today 09:15.
     */
    private static Calendar proximoHorario(String hora) {
        Calendar cal = Calendar.getInstance();
        try {
            String[] hm = hora.split(":");
            int hh = Integer.parseInt(hm[0].trim());
            int mm = Integer.parseInt(hm[1].trim());
            cal.set(Calendar.HOUR_OF_DAY, hh);
            cal.set(Calendar.MINUTE, mm);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (!cal.getTime().after(new Date())) cal.add(Calendar.DAY_OF_YEAR, 1);
        } catch (Exception ignored) {}
        return cal;
    }
}
