package net.pridabex.pagomovilsms;

/**
 * Tabla de comisiones guardada en las preferencias como "tasa;mínimo;tasa;mínimo", por ejemplo
 * "0.003;0.01;0.015;0.01": el primer par es la comisión principal y el segundo la otra. La
 * comisión que muestran los formularios es max(monto * tasa, mínimo).
 */
class FeeSchedule {
    private final double primaryRate, primaryAmount, secondaryRate, secondaryAmount;

    FeeSchedule(String schedule) {
        String[] values = schedule.split(";");
        this.primaryRate = Double.parseDouble(values[0]);
        this.primaryAmount = Double.parseDouble(values[1]);
        this.secondaryRate = Double.parseDouble(values[2]);
        this.secondaryAmount = Double.parseDouble(values[3]);
    }

    double getPrimaryRate() {
        return primaryRate;
    }

    double getPrimaryAmount() {
        return primaryAmount;
    }

    double getSecondaryRate() {
        return secondaryRate;
    }

    double getSecondaryAmount() {
        return secondaryAmount;
    }
}
