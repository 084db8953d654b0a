/*
 * Turns the medicine alarm broadcast into a call screen: when the action matches, the treatment
 * id, time, medicine name and follow-up flag are copied from the broadcast into an intent for
 * ChamadaActivity, which is then started.
 */
package lantalor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recebe o alarme agendado e abre a ChamadaActivity.
 */
public class AlarmeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String action = (intent != null) ? intent.getAction() : null;
            if (action == null || !action.equals("lantalor.app.ALARME_REMEDIO")) return;

            long tratamentoId = intent.getLongExtra("tratamento_id", -1L);
            String hora = intent.getStringExtra("hora");
            String nomeRemedio = intent.getStringExtra("nome_remedio");
            boolean retorno = intent.getBooleanExtra("retorno", false);

            // A broadcast without "tratamento_id" reads as -1 and opens nothing.
            if (tratamentoId < 0) return;

            // Abre ChamadaActivity com os dados do remédio
            Intent chamada = new Intent(ctx, ChamadaActivity.class);
            chamada.putExtra("tipo", "remedio");
            chamada.putExtra("tratamento_id", tratamentoId);
            chamada.putExtra("hora", hora);
            chamada.putExtra("nome_remedio", nomeRemedio);
            chamada.putExtra("retorno", retorno);
            // NEW_TASK is required to start an activity from a receiver's non-activity Context;
            // SINGLE_TOP hands the intent to an instance already on top instead of stacking
            // another.
            chamada.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ctx.startActivity(chamada);

        } catch (Exception ignored) {}
    }
}
