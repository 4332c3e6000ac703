/*
 * Turns a price into an ordered list of SoundTask clips that speak it aloud, in English or Russian
 * depending on the currency. The constructor stores the absolute price, and getSoundTasks picks
 * the language routine. That routine splits the integer part into a thousands group (plus a
 * millions group for Russian) and a remainder below one thousand, and takes a two-digit fraction.
 * Each group is spoken by a section routine that appends hundreds, tens or a teen, and units, then
 * the currency's word for that group via Section. Every clip passes through addToRes, which drops
 * non-positive ids.
 */
package ru.zenrenix.www.media;

import java.util.ArrayList;

import ru.zenrenix.www.R;

public class PricePlayRule {

    /**
     * Absolute value of the price, so a negative price is read like its positive value; every
     * group is derived from it by an int cast and modulo.
     */
    private double amount;
    private Currency currency;
    private ArrayList<SoundTask> soundTasks = null;

    public PricePlayRule(double price, Currency currency) {
        amount = Math.abs(price);
        this.currency = currency;

        soundTasks = new ArrayList<>();
    }

    /**
     * Appends the spoken sequence to the list made in the constructor and returns that same list,
     * not a copy; the list is not cleared, so a second call appends the whole sequence again.
     */
    public ArrayList<SoundTask> getSoundTasks() {
        parcePrice();
        return soundTasks;
    }

    private void parcePrice() {
        if (currency.isEn()) {
            playPriceEn();
        } else {
            playPriceRus();
        }
    }

    /**
     * English order: the to-pay clip, the thousands group, the dollars group, cents if any, then
     * the thank-you clip.
     */
    private void playPriceEn() {
        // To Pay $...
        addToRes(R.raw.en_topay);

        // Тысяч.
        int n1000 = ((int) amount % 1000000) / 1000;
        // n1000 holds the thousands digits, e.g. 45,678.90 gives (45678 % 1000000) / 1000 = 45;
        // the group is skipped when it is zero.
        if (n1000 != 0) {
            playSectionSoundFilesEn(n1000, PricePlayRule.Section.n1000);
        }

        // Доллары.
        int whole = ((int) amount) % 1000;
        // When the remainder is zero but thousands were spoken, only the currency word is added,
        // chosen for the full integer amount, so 5000 reads en_n5, the thousand word, then that
        // word instead of ending in zero; with no thousands, a zero remainder is still read as
        // zero.
        if (whole == 0 && n1000 != 0) {
            addToRes(currency.getWholeRaw((int) amount));
        } else {
            playSectionSoundFilesEn(whole, PricePlayRule.Section.whole);
        }

        // Cents.
        double floorPrice = Math.floor(amount);
        // Cents are the fractional part times 100, rounded rather than truncated, so the binary
        // error in 3.07 (fraction about 6.99999) still yields 7.
        int fraction = (int) Math.round((amount - floorPrice) * 100.0d);
        // A zero fraction adds nothing, so whole amounts go straight to the thank-you clip.
        if (fraction != 0) {
            playSectionSoundFilesEn(fraction, PricePlayRule.Section.fraction);
        }

        // Спасибо!
        addToRes(R.raw.en_thank);
    }

    /**
     * Same order as English plus a millions group from ((int) amount % 1000000000) / 1000000, so
     * 2,500,000 gives a millions group of 2 and a thousands group of 500.
     */
    private void playPriceRus() {
        addToRes(R.raw.topay);

        // Миллионов.
        int n1000000 = ((int) amount % 1000000000) / 1000000;
        if (n1000000 != 0) {
            // Millions pass true, so units 1 and 2 use the plain clips; thousands and the fraction
            // pass false and so get the _fem clips.
            playSectionSoundFilesRus(n1000000, true, PricePlayRule.Section.n1000000);
        }

        // Тысячи.
        int n1000 = ((int) amount % 1000000) / 1000;
        if (n1000 != 0) {
            playSectionSoundFilesRus(n1000, false, PricePlayRule.Section.n1000);
        }

        // Доллары, рубли и т.д.
        int whole = ((int) amount) % 1000;
        // The zero-remainder shortcut also applies when only millions are non-zero: 3,000,000
        // reads n3, the million word, then the currency word for 3000000.
        if (whole == 0 && (n1000 != 0 || n1000000 != 0)) {
            addToRes(currency.getWholeRaw((int) amount));
        } else {
            // Only grivna passes false here, so its units 1 and 2 use the _fem clips like
            // thousands and the fraction.
            playSectionSoundFilesRus(whole, !currency.equals(Currency.grivna), PricePlayRule.Section.whole);
        }

        // Копейки.
        double floorPrice = Math.floor(amount);
        // Same rounding as the English path, e.g. 10.5 gives 50.
        int fraction = (int) Math.round((amount - floorPrice) * 100.0d);
        if (fraction != 0) {
            playSectionSoundFilesRus(fraction, false, PricePlayRule.Section.fraction);
        }

        // Спасибо!
        addToRes(R.raw.thank);
    }

    /**
     * Speaks one group below one thousand: a hundreds clip, then either a single unit, a teen or
     * ten, or a tens clip followed by a unit, and finally the section's finish word for this
     * count. For 342 that is en_n300, en_n40, en_n2; for 415 it is en_n400, en_n15; for 300 the
     * tens and units add nothing.
     */
    private void playSectionSoundFilesEn(int sectionAmount, Section section) {
        // Если == 0.
        if (sectionAmount == 0) {
            // A zero group still gets the zero clip and a finish word; this happens for the
            // remainder when nothing larger was spoken, e.g. 0.25 reads zero, the dollar word,
            // then the cents.
            addToRes(R.raw.en_n0);
            addToRes(section.getSectionFinish(currency, sectionAmount));
            return;
        }

        // Получаем сотни, десятки, единицы.
        int n100 = (sectionAmount % 1000) / 100;
        int n10 = (sectionAmount % 100) / 10;
        int n1 = sectionAmount % 10;

        // Сотни.
        if (n100 != 0) {
            // n100 is 1 to 9 here, so n100 * 100 always matches one of the cases 100 to 900.
            switch (n100 * 100) {
                case 100:
                    addToRes(R.raw.en_n100);
                    break;
                case 200:
                    addToRes(R.raw.en_n200);
                    break;
                case 300:
                    addToRes(R.raw.en_n300);
                    break;
                case 400:
                    addToRes(R.raw.en_n400);
                    break;
                case 500:
                    addToRes(R.raw.en_n500);
                    break;
                case 600:
                    addToRes(R.raw.en_n600);
                    break;
                case 700:
                    addToRes(R.raw.en_n700);
                    break;
                case 800:
                    addToRes(R.raw.en_n800);
                    break;
                case 900:
                    addToRes(R.raw.en_n900);
                    break;
            }
        }

        // Десятки.
        if (n10 == 0 || n10 == 1) {
            // Tens digit 0 with a non-zero unit reads just the unit; tens and units both zero read
            // nothing.
            if (n10 == 0 && n1 != 0) {
                switch (n1) {
                    case 1:
                        addToRes(R.raw.en_n1);
                        break;
                    case 2:
                        addToRes(R.raw.en_n2);
                        break;
                    case 3:
                        addToRes(R.raw.en_n3);
                        break;
                    case 4:
                        addToRes(R.raw.en_n4);
                        break;
                    case 5:
                        addToRes(R.raw.en_n5);
                        break;
                    case 6:
                        addToRes(R.raw.en_n6);
                        break;
                    case 7:
                        addToRes(R.raw.en_n7);
                        break;
                    case 8:
                        addToRes(R.raw.en_n8);
                        break;
                    case 9:
                        addToRes(R.raw.en_n9);
                        break;
                }
            } else if (n10 == 1) {
                // n10 * 10 + n1 is 10 to 19; 11 to 19 have their own clips, and the default covers
                // exactly 10.
                switch (n10 * 10 + n1) {
                    case 11:
                        addToRes(R.raw.en_n11);
                        break;
                    case 12:
                        addToRes(R.raw.en_n12);
                        break;
                    case 13:
                        addToRes(R.raw.en_n13);
                        break;
                    case 14:
                        addToRes(R.raw.en_n14);
                        break;
                    case 15:
                        addToRes(R.raw.en_n15);
                        break;
                    case 16:
                        addToRes(R.raw.en_n16);
                        break;
                    case 17:
                        addToRes(R.raw.en_n17);
                        break;
                    case 18:
                        addToRes(R.raw.en_n18);
                        break;
                    case 19:
                        addToRes(R.raw.en_n19);
                        break;
                    default:
                        addToRes(R.raw.en_n10);
                        break;
                }
            }
        } else {
            // Round tens clip first, then the unit if non-zero, so 47 is en_n40 then en_n7.
            switch (n10 * 10) {
                case 10:
                    addToRes(R.raw.en_n10);
                    break;
                case 20:
                    addToRes(R.raw.en_n20);
                    break;
                case 30:
                    addToRes(R.raw.en_n30);
                    break;
                case 40:
                    addToRes(R.raw.en_n40);
                    break;
                case 50:
                    addToRes(R.raw.en_n50);
                    break;
                case 60:
                    addToRes(R.raw.en_n60);
                    break;
                case 70:
                    addToRes(R.raw.en_n70);
                    break;
                case 80:
                    addToRes(R.raw.en_n80);
                    break;
                case 90:
                    addToRes(R.raw.en_n90);
                    break;
            }

            if (n1 != 0) {
                switch (n1) {
                    case 1:
                        addToRes(R.raw.en_n1);
                        break;
                    case 2:
                        addToRes(R.raw.en_n2);
                        break;
                    case 3:
                        addToRes(R.raw.en_n3);
                        break;
                    case 4:
                        addToRes(R.raw.en_n4);
                        break;
                    case 5:
                        addToRes(R.raw.en_n5);
                        break;
                    case 6:
                        addToRes(R.raw.en_n6);
                        break;
                    case 7:
                        addToRes(R.raw.en_n7);
                        break;
                    case 8:
                        addToRes(R.raw.en_n8);
                        break;
                    case 9:
                        addToRes(R.raw.en_n9);
                        break;
                }
            }
        }

        // The finish id comes from Currency for this section and the group's own count; a
        // non-positive id adds nothing.
        addToRes(section.getSectionFinish(currency, sectionAmount));
    }

    /**
     * Russian group speaker with the same digit split; firstFemale false swaps units 1 and 2 for
     * n1_fem and n2_fem, e.g. 21 in the thousands group becomes n20, n1_fem. Teens 11 and 12 keep
     * their own clips whatever the flag.
     */
    private void playSectionSoundFilesRus(int sectionAmount, boolean firstFemale, Section section) {
        // Если == 0.
        if (sectionAmount == 0) {
            addToRes(R.raw.n0);
            addToRes(section.getSectionFinish(currency, sectionAmount));
            return;
        }

        // Получаем сотни, десятки, единицы.
        int n100 = (sectionAmount % 1000) / 100;
        int n10 = (sectionAmount % 100) / 10;
        int n1 = sectionAmount % 10;

        // Сотни.
        if (n100 != 0) {
            switch (n100 * 100) {
                case 100:
                    addToRes(R.raw.n100);
                    break;
                case 200:
                    addToRes(R.raw.n200);
                    break;
                case 300:
                    addToRes(R.raw.n300);
                    break;
                case 400:
                    addToRes(R.raw.n400);
                    break;
                case 500:
                    addToRes(R.raw.n500);
                    break;
                case 600:
                    addToRes(R.raw.n600);
                    break;
                case 700:
                    addToRes(R.raw.n700);
                    break;
                case 800:
                    addToRes(R.raw.n800);
                    break;
                case 900:
                    addToRes(R.raw.n900);
                    break;
            }
        }

        // Десятки.
        if (n10 == 0 || n10 == 1) {
            if (n10 == 0 && n1 != 0) {
                // Only 1 and 2 have _fem clips; 3 to 9 go to the plain switch whatever the flag.
                if (!firstFemale && (n1 == 1 || n1 == 2)) {
                    switch (n1) {
                        case 1:
                            addToRes(R.raw.n1_fem);
                            break;
                        case 2:
                            addToRes(R.raw.n2_fem);
                            break;
                    }
                } else {
                    switch (n1) {
                        case 1:
                            addToRes(R.raw.n1);
                            break;
                        case 2:
                            addToRes(R.raw.n2);
                            break;
                        case 3:
                            addToRes(R.raw.n3);
                            break;
                        case 4:
                            addToRes(R.raw.n4);
                            break;
                        case 5:
                            addToRes(R.raw.n5);
                            break;
                        case 6:
                            addToRes(R.raw.n6);
                            break;
                        case 7:
                            addToRes(R.raw.n7);
                            break;
                        case 8:
                            addToRes(R.raw.n8);
                            break;
                        case 9:
                            addToRes(R.raw.n9);
                            break;
                    }
                }
            } else if (n10 == 1) {
                // n10 is reused to hold the two-digit value 10 to 19; it is not read afterwards,
                // and the finish still uses sectionAmount.
                n10 = n10 * 10 + n1;
                switch (n10) {
                    case 11:
                        addToRes(R.raw.n11);
                        break;
                    case 12:
                        addToRes(R.raw.n12);
                        break;
                    case 13:
                        addToRes(R.raw.n13);
                        break;
                    case 14:
                        addToRes(R.raw.n14);
                        break;
                    case 15:
                        addToRes(R.raw.n15);
                        break;
                    case 16:
                        addToRes(R.raw.n16);
                        break;
                    case 17:
                        addToRes(R.raw.n17);
                        break;
                    case 18:
                        addToRes(R.raw.n18);
                        break;
                    case 19:
                        addToRes(R.raw.n19);
                        break;
                    default:
                        addToRes(R.raw.n10);
                        break;
                }
            }

        } else {
            switch (n10 * 10) {
                case 10:
                    addToRes(R.raw.n10);
                    break;
                case 20:
                    addToRes(R.raw.n20);
                    break;
                case 30:
                    addToRes(R.raw.n30);
                    break;
                case 40:
                    addToRes(R.raw.n40);
                    break;
                case 50:
                    addToRes(R.raw.n50);
                    break;
                case 60:
                    addToRes(R.raw.n60);
                    break;
                case 70:
                    addToRes(R.raw.n70);
                    break;
                case 80:
                    addToRes(R.raw.n80);
                    break;
                case 90:
                    addToRes(R.raw.n90);
                    break;
            }

            if (n1 != 0) {
                // Same unit choice as the single-digit branch, e.g. 52 with the flag false gives
                // n50, n2_fem.
                if (!firstFemale && (n1 == 1 || n1 == 2)) {
                    switch (n1) {
                        case 1:
                            addToRes(R.raw.n1_fem);
                            break;
                        case 2:
                            addToRes(R.raw.n2_fem);
                            break;
                    }
                } else {
                    switch (n1) {
                        case 1:
                            addToRes(R.raw.n1);
                            break;
                        case 2:
                            addToRes(R.raw.n2);
                            break;
                        case 3:
                            addToRes(R.raw.n3);
                            break;
                        case 4:
                            addToRes(R.raw.n4);
                            break;
                        case 5:
                            addToRes(R.raw.n5);
                            break;
                        case 6:
                            addToRes(R.raw.n6);
                            break;
                        case 7:
                            addToRes(R.raw.n7);
                            break;
                        case 8:
                            addToRes(R.raw.n8);
                            break;
                        case 9:
                            addToRes(R.raw.n9);
                            break;
                    }
                }
            }
        }

        // Finish word for the group's count, as in the English routine.
        addToRes(section.getSectionFinish(currency, sectionAmount));
    }

    /**
     * Ids of zero or below are dropped, so a Currency lookup returning 0 simply omits that word;
     * each clip becomes a SoundTask with an empty resFile, so it plays from the raw resource.
     */
    private void addToRes(int resId) {
        if (resId > 0) {
            soundTasks.add(new SoundTask(resId, ""));
        }
    }

    /**
     * Selects which Currency lookup supplies the word after a group; fraction and any other value
     * both use getFractionRaw.
     */
    enum Section {
        n1000000, n1000, whole, fraction;

        private int getSectionFinish(Currency currency, int n) {
            switch (this) {
                case n1000000:
                    return currency.getN1000000Raw(n);
                case n1000:
                    return currency.getN1000Raw(n);
                case whole:
                    return currency.getWholeRaw(n);
                case fraction:
                default:
                    return currency.getFractionRaw(n);
            }
        }
    }
}
