package com.solsarex.port;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Checks the game's data folder against the list of files it needs. Each file must be present and
 * at least as large as its listed size; a smaller file counts as an interrupted copy.
 */
final class MxArquivos {

    private MxArquivos() {
    }

    // the lookup ignores case, so a file saved as "Dt11.img" still matches "dt11.img".
    static Resultado conferir(String dir) {
        Resultado r = new Resultado();
        // A null folder, or one that cannot be listed, leaves the map empty, so every required
        // file is reported missing.
        File[] achados = dir == null ? null : new File(dir).listFiles();
        Map<String, File> visto = new HashMap<>();
        if (achados != null) {
            for (File f : achados) {
                // Folders are skipped, so a folder with a required file's name counts as missing.
                if (f.isFile()) {
                    // If two names differ only in case, the one listed later replaces the earlier,
                    // and only its size is checked.
                    visto.put(f.getName().toLowerCase(Locale.ROOT), f);
                }
            }
        }
        // Both result lists keep the order of ARQUIVOS.
        for (Object[] arquivo : ARQUIVOS) {
            String nome = (String) arquivo[0];
            File recebido = visto.get(nome.toLowerCase(Locale.ROOT));
            if (recebido == null) {
                r.faltando.add(nome);
            } else if (recebido.length() < (long) arquivo[1]) {
                r.incompletos.add(nome);
            }
        }
        return r;
    }

    static final class Resultado {
        final List<String> faltando = new ArrayList<>();
        final List<String> incompletos = new ArrayList<>();

        boolean ok() {
            return faltando.isEmpty() && incompletos.isEmpty();
        }

        /** A short title for the message: how many files have a problem. */
        String resumo() {
            int total = faltando.size() + incompletos.size();
            return total == 1 ? "1 game file has a problem" : total + " game files have problems";
        }

        /** The detail: what is missing and what was cut short, capped so the list stays short. */
        String detalhe() {
            StringBuilder s = new StringBuilder();
            if (!faltando.isEmpty()) {
                s.append(faltando.size() == 1 ? "Missing file: " : "Missing files: ").append(lista(faltando)).append(".\n");
            }
            if (!incompletos.isEmpty()) {
                s.append(incompletos.size() == 1
                        ? "This file is incomplete (copying was interrupted): "
                        : "These files are incomplete (copying was interrupted): ")
                        .append(lista(incompletos)).append(".\n");
            }
            return s.toString();
        }

        /** Lists at most eight names, followed by the count of the rest. */
        private static String lista(List<String> nomes) {
            if (nomes.size() <= 8) {
                return String.join(", ", nomes);
            }
            // With 11 names this gives the first eight, then " and 3".
            return String.join(", ", nomes.subList(0, 8)) + " and " + (nomes.size() - 8);
        }
    }

    // name and minimum size in bytes of each required file.
    private static final Object[][] ARQUIVOS = {
            {"default.xex", 20_791_296L},
            {"dt00_b.img", 549_289_984L},
            {"dt00_m.img", 473_403_392L},
            {"dt01.img", 784_916_480L},
            {"dt02.img", 151_824_384L},
            {"dt03.img", 213_157_888L},
            {"dt04.img", 8_943_616L},
            {"dt05_b.img", 5_902_336L},
            {"dt05_m.img", 5_892_096L},
            {"dt06.img", 130_422_784L},
            {"dt07.img", 992_565_248L},
            {"dt08.img", 120_102_912L},
            {"dt09.img", 709_523_456L},
            {"dt0a.img", 2_154_496L},
            {"dt0b.img", 11_026_432L},
            {"dt0c.img", 995_538_944L},
            {"dt0d.img", 446_490_624L},
            {"dt0e.img", 63_176_704L},
            {"dt0f.img", 25_999_360L},
            {"dt10.img", 26_624L},
            {"dt11.img", 417_452_032L},
            {"nxeart", 352_256L},
            {"pes12ci.sfd", 6_422_528L},
            {"pes13cl_a.sfd", 55_572_480L},
            {"pes13cl_b.sfd", 21_067_776L},
            {"pes13cl_c.sfd", 13_897_728L},
            {"pes13el_a.sfd", 21_407_744L},
            {"pes13el_b.sfd", 7_544_832L},
            {"pes13el_c.sfd", 21_409_792L},
            {"pes13lb_a.sfd", 18_780_160L},
            {"pes13pv.sfd", 131_854_336L},
            {"pes13sc_a.sfd", 21_424_128L},
            {"pes13st.sfd", 36_706_304L},
            {"pes_topBG_E_1.sfd", 17_539_072L},
            {"pes_topBG_E_2.sfd", 17_539_072L},
            {"su2008d200_00000000", 8_421_376L},
    };
}
