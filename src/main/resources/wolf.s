# A wolf catches the hero: a random battle against the field's foes.
fight 0 fbg0
